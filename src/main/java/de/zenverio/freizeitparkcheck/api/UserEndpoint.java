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

/**
 * Retrofit endpoints for user data, check-in statistics, location and avatar upload.
 */
public interface UserEndpoint {

    @GET("auto-login.php")
    Call<AutoLoginResult> getAutoLoginToken();

    @GET("user.php")
    Call<UserDataResult> getUser();
    /**
     * Same path as getUser(); adding the userID query switches to another user's data.
     */
    @GET("user.php")
    Call<UserDataResult> getUser(@Query("userID") long user_id);

    @GET("user-images.php")
    Call<ImagesResult> getUserImages();

    @GET("members.php")
    Call<MembersResult> getUsers();

    /**
     * POST sets the park the user is in; DELETE on the same path clears it for all parks.
     */
    @POST("location.php")
    Call<StatusResult> setInPark(@Query("parkID") long parkID);
    @DELETE("location.php")
    Call<StatusResult> removeFromParks();

    @GET("user-attraction-check.php")
    Call<UserStatsResult<UserAttractionStatsContent>> getAttractionCheckIns(@Query("userID") long userID);

    @GET("user-park-check.php")
    Call<UserStatsResult<UserParkStatsContent>> getParkCheckIns(@Query("userID") long userID);

    /**
     * Takes a raw RequestBody so the caller builds the upload itself, and posts to the same path
     * that getUser reads from.
     */
    @POST("user.php")
    Call<UserAvatarResult> uploadAvatar(@Body RequestBody body);
}
