/*
 * Retrofit calls for flyers on two paths. The flyers path serves both the list and a single flyer
 * picked by objectID. The flyer path returns the default flyer on GET and takes a FlyerMessage by
 * POST to record that a flyer was seen.
 */
package de.zenverio.freizeitparkcheck.api;

import de.zenverio.freizeitparkcheck.api.message.FlyerMessage;
import de.zenverio.freizeitparkcheck.api.result.StatusResult;
import de.zenverio.freizeitparkcheck.api.result.flyer.FlyerContent;
import de.zenverio.freizeitparkcheck.api.result.flyer.FlyerResult;
import de.zenverio.freizeitparkcheck.api.result.flyer.FlyersResult;
import de.zenverio.freizeitparkcheck.api.single.item.SingleItemCall;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import static de.zenverio.freizeitparkcheck.api.HttpClient.*;

public interface FlyerEndpoint
{
    /**
     * Carries FlyerContent as the item type while returning the list wrapper FlyersResult.
     */
    @SingleItemCall(FlyerContent.class)
    @GET(API_FLYERS)
    Call<FlyersResult> getFlyer(@Query("objectID") long objectID);

    @GET(API_FLYER)
    Call<FlyerResult> getDefaultFlyer();

    @GET(API_FLYERS)
    Call<FlyersResult> getFlyerList();

    @POST(API_FLYER)
    Call<StatusResult> setSeen(@Body FlyerMessage message);
}
