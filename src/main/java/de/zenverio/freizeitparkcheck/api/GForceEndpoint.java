/*
 * Retrofit calls for g-force recordings, all on one path. The HTTP method and the query parameter
 * decide the operation: one recording's values by gForceID, lists by attractionID or userID,
 * adding a recording by POST, and removing one by DELETE.
 */
package de.zenverio.freizeitparkcheck.api;

import de.zenverio.freizeitparkcheck.api.message.GForceMessage;
import de.zenverio.freizeitparkcheck.api.result.StatusResult;
import de.zenverio.freizeitparkcheck.api.result.gforce.GForceList;
import de.zenverio.freizeitparkcheck.api.result.gforce.GForceValues;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import static de.zenverio.freizeitparkcheck.api.HttpClient.*;

public interface GForceEndpoint
{
    @GET(API_G_FORCE)
    Call<GForceValues> getValues(@Query("gForceID")long ID);

    @GET(API_G_FORCE)
    Call<GForceList> getGForceList(@Query("attractionID")long attractionID);

    @GET(API_G_FORCE)
    Call<GForceList> getGForceListFromUser(@Query("userID")long userID);

    @POST(API_G_FORCE)
    Call<StatusResult> add(@Body GForceMessage message);

    @DELETE(API_G_FORCE)
    Call<StatusResult> remove(@Query("gForceID")long ID);
}
