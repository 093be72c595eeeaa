package de.zenverio.freizeitparkcheck.api;

import de.zenverio.freizeitparkcheck.api.result.UserAvatarResult;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Without a user id the avatar is requested for the caller; with one, for that user.
 */
public interface UserAvatarEndpoint {
    @GET("user-avatar.php")
    Call<UserAvatarResult> getAvatar();

    @GET("user-avatar.php")
    Call<UserAvatarResult> getAvatar(@Query("userID") long user_id);
}
