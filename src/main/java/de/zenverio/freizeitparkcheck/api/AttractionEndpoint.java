/*
 * Retrofit calls for attractions: a random one, the full list, details by ID, and posting a
 * rating. RatingResult here comes from the rating package, a different type from the one
 * GalleryEndpoint imports.
 */
package de.zenverio.freizeitparkcheck.api;

import de.zenverio.freizeitparkcheck.api.message.RateMessage;
import de.zenverio.freizeitparkcheck.api.result.AttractionDetailsResult;
import de.zenverio.freizeitparkcheck.api.result.park.ParkAttractionResult;
import de.zenverio.freizeitparkcheck.api.result.rating.RatingResult;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import static de.zenverio.freizeitparkcheck.api.HttpClient.*;

public interface AttractionEndpoint
{
    @GET(API_RANDOM_ATTRACTION)
    Call<ParkAttractionResult> getRandomAttraction();

    @GET(API_PARK_ATTRACTION)
    Call<ParkAttractionResult> getAllAttraction();

    @GET(API_ATTRACTION)
    Call<AttractionDetailsResult> getAttractionDetails(@Query("attractionID") long id);

    /**
     * The ID goes in the query string and the rating goes in the JSON body.
     */
    @POST(API_ATTRACTION_RATING)
    Call<RatingResult> rate(@Query("attractionID") long id, @Body RateMessage message);
}
