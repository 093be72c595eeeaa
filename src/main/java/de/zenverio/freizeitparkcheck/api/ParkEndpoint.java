/*
 * Retrofit calls for parks and their shows, events, visitors, ratings, check-ins and waiting
 * times. Many methods share a path and differ only by query key or HTTP method, so the key names
 * must match what the server expects. Detail and rate calls for shows and events return the detail
 * object directly instead of a list wrapper.
 */
package de.zenverio.freizeitparkcheck.api;

import de.zenverio.freizeitparkcheck.api.message.ParkAttractionMessage;
import de.zenverio.freizeitparkcheck.api.message.RateMessage;
import de.zenverio.freizeitparkcheck.api.result.AttractionUpdateResult;
import de.zenverio.freizeitparkcheck.api.result.StatusResult;
import de.zenverio.freizeitparkcheck.api.result.park.ParkAttractionResult;
import de.zenverio.freizeitparkcheck.api.result.park.ParkEventDetailContent;
import de.zenverio.freizeitparkcheck.api.result.park.ParkEventResult;
import de.zenverio.freizeitparkcheck.api.result.park.ParkLocationResult;
import de.zenverio.freizeitparkcheck.api.result.park.ParkResult;
import de.zenverio.freizeitparkcheck.api.result.park.ParkShowDetailContent;
import de.zenverio.freizeitparkcheck.api.result.park.ParkShowResult;
import de.zenverio.freizeitparkcheck.api.result.park.ParkUserResult;
import de.zenverio.freizeitparkcheck.api.result.park.ParksResult;
import de.zenverio.freizeitparkcheck.api.result.rating.RatingResult;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import static de.zenverio.freizeitparkcheck.api.HttpClient.*;

public interface ParkEndpoint
{
    @GET(API_PARK)
    Call<ParkResult> getPark(@Query("parkID") long parkID);

    @GET(API_PARKS)
    Call<ParksResult> getParks();

    /**
     * Doubles are written into the query as decimal text, so 49.5 and 8.25 become
     * lat=49.5&lng=8.25.
     */
    @GET(API_PARK_LOCATION)
    Call<ParkLocationResult> getParksNear(@Query("lat") double latitude, @Query("lng") double longitude);

    @GET(API_PARK_ATTRACTION)
    Call<ParkAttractionResult> getAttraction(@Query("parkID") long parkID);

    @GET(API_PARK_SHOWS)
    Call<ParkShowResult> getParkShows();

    /**
     * Without parkID, the overload above sends no query and asks for shows across all parks; the
     * same pattern holds for the event overloads.
     */
    @GET(API_PARK_SHOWS)
    Call<ParkShowResult> getParkShows(@Query("parkID")long parkID);

    /**
     * Same path as the show lists; the objectID key selects one show and the response is a
     * ParkShowDetailContent.
     */
    @GET(API_PARK_SHOWS)
    Call<ParkShowDetailContent> getParkShow(@Query("objectID")long ID);

    @POST(API_PARK_SHOWS)
    Call<ParkShowDetailContent> rateParkShow(@Query("objectID")long ID, @Body RateMessage message);

    @GET(API_PARK_EVENTS)
    Call<ParkEventResult> getParkEvents();

    @GET(API_PARK_EVENTS)
    Call<ParkEventResult> getParkEvents(@Query("parkID") long parkID);

    @GET(API_PARK_EVENTS)
    Call<ParkEventDetailContent> getParkEvent(@Query("objectID") long objectID);

    @POST(API_PARK_EVENTS)
    Call<ParkEventDetailContent> rateParkEvent(@Query("objectID") long objectID, @Body  RateMessage message);

    @GET(API_PARK_USERS)
    Call<ParkUserResult> getParkUsers(@Query("parkID")long parkID);

    /**
     * Identical request to CheckInEndpoint.checkInPark; checkOutPark adds unCheck=true to reverse
     * it.
     */
    @GET(API_CHECK_IN)
    Call<StatusResult> checkInPark(@Query("parkID")long ID);

    @GET(API_CHECK_IN)
    Call<StatusResult> checkOutPark(@Query("parkID")long ID, @Query("unCheck") boolean unCheck);

    @GET(API_PARK_RATING)
    Call<RatingResult> getParkRating(@Query("parkID") long ID);

    @POST(API_PARK_RATING)
    Call<RatingResult> ratePark(@Query("parkID") long ID, @Body RateMessage message);

    /**
     * POST on the attraction-list path that getAttraction reads, sending a ParkAttractionMessage
     * as JSON and returning the updated attraction data.
     */
    @POST(API_PARK_ATTRACTION)
    Call<AttractionUpdateResult> setWaitingTime(@Query("parkID") long ID, @Body ParkAttractionMessage message);
}
