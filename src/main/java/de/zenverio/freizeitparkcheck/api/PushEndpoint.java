/*
 * Declares Retrofit calls for push tokens, push settings, activity and unread content. Each method
 * returns a Call that sends nothing until it is executed or enqueued, and each path comes from a
 * constant in HttpClient.
 */
package de.zenverio.freizeitparkcheck.api;

import de.zenverio.freizeitparkcheck.api.result.StatusResult;
import de.zenverio.freizeitparkcheck.api.result.push.PushSettingsResult;
import de.zenverio.freizeitparkcheck.api.result.push.UnreadContentResult;
import de.zenverio.freizeitparkcheck.api.result.push.UserActivityResult;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import static de.zenverio.freizeitparkcheck.api.HttpClient.*;

public interface PushEndpoint {

    @POST(API_PUSH_DEVICE)
    Call<StatusResult> registerToken(@Query("token") String token);
    /**
     * Uses the same path as the one-argument form but adds oldToken as a second query parameter;
     * Retrofit leaves out a query parameter whose value is null.
     */
    @POST(API_PUSH_DEVICE)
    Call<StatusResult> registerToken(@Query("token") String token, @Query("oldToken") String oldToken);

    @GET(API_PUSH_NOTIFICATION)
    Call<PushSettingsResult> getSettings();
    /**
     * The body holds one Boolean per PushType and is serialized by whatever converter the client
     * is configured with.
     */
    @POST(API_PUSH_NOTIFICATION)
    Call<StatusResult> saveSettings(@Body Map<PushSettingsResult.PushType, Boolean> data);

    @GET(API_USER_ACTIVITY)
    Call<UserActivityResult> getActivity(@Query("pageNo") int page);
    @GET(API_UNREAD_CONTENT)
    Call<UnreadContentResult> getUnreadContent();
    @DELETE(API_USER_ACTIVITY)
    Call<StatusResult> markAllAsRead();
}
