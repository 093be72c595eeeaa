/*
 * Declares the Retrofit calls for user data: the auto-login token, profiles, images, the member
 * list, park location, attraction and park check-in statistics, and avatar upload. Each call is
 * lazy until executed, and several share a path and differ only in HTTP method or query
 * parameters.
 */
package de.zenverio.freizeitparkcheck.api;

import de.zenverio.freizeitparkcheck.api.result.AutoLoginResult;
import de.zenverio.freizeitparkcheck.api.result.ImagesResult;
import de.zenverio.freizeitparkcheck.api.result.MembersResult;
import de.zenverio.freizeitparkcheck.api.result.StatusResult;
import de.zenverio.freizeitparkcheck.api.result.UserAttractionStatsContent;
import de.zenverio.freizeitparkcheck.api.result.UserAvatarResult;
import de.zenverio.freizeitparkcheck.api.result.UserDataResult;
import de.zenverio.freizeitparkcheck.api.result.UserParkStatsContent;
import de.zenverio.freizeitparkcheck.api.result.UserStatsResult;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import static de.zenverio.freizeitparkcheck.api.HttpClient.*;

public interface UserEndpoint {

    @GET(API_AUTO_LOGIN)
    Call<AutoLoginResult> getAutoLoginToken();

    @GET(API_USER)
    Call<UserDataResult> getUser();
    /**
     * Overloads getUser on the same path, adding the userID query parameter.
     */
    @GET(API_USER)
    Call<UserDataResult> getUser(@Query("userID") long user_id);

    @GET(API_USER_IMAGES)
    Call<ImagesResult> getUserImages();

    @GET(API_MEMBERS)
    Call<MembersResult> getUsers();

    /**
     * POST sends parkID on API_LOCATION, and removeFromParks uses DELETE on the same path with no
     * parameters.
     */
    @POST(API_LOCATION)
    Call<StatusResult> setInPark(@Query("parkID") long parkID);
    @DELETE(API_LOCATION)
    Call<StatusResult> removeFromParks();

    @GET(API_USER_ATTRACTION_CHECK_IN)
    Call<UserStatsResult<UserAttractionStatsContent>> getAttractionCheckIns(@Query("userID") long userID);

    @GET(API_USER_PARK_CHECK_IN)
    Call<UserStatsResult<UserParkStatsContent>> getParkCheckIns(@Query("userID") long userID);

    /**
     * Shares the API_USER path with getUser but uses POST. The RequestBody is sent as the caller
     * built it, so the caller chooses its content type and encoding.
     */
    @POST(API_USER)
    Call<UserAvatarResult> uploadAvatar(@Body RequestBody body);
}
