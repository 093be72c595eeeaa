/*
 * Check-in calls that all GET the same path and differ only in their query parameters: parkID,
 * attractionID, or attractionID together with unCheck.
 */
package de.zenverio.freizeitparkcheck.api;

import de.zenverio.freizeitparkcheck.api.result.StatusResult;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

import static de.zenverio.freizeitparkcheck.api.HttpClient.*;

public interface CheckInEndpoint
{
    @GET(API_CHECK_IN)
    Call<StatusResult> checkInPark(@Query("parkID") long ID);

    @GET(API_CHECK_IN)
    Call<StatusResult> checkInAttraction(@Query("attractionID") long ID);

    /**
     * Retrofit writes the boolean as "true" or "false", so unCheck=true reverses an attraction
     * check-in.
     */
    @GET(API_CHECK_IN)
    Call<StatusResult> checkOutAttraction(@Query("attractionID") long ID, @Query("unCheck") boolean uncheck);
}
