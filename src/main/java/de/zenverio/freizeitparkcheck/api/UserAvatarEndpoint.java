/*
 * Declares two Retrofit GETs on the same avatar path: one sends no parameters, the other adds a
 * userID query parameter; both parse into UserAvatarResult.
 */
package de.zenverio.freizeitparkcheck.api;

import de.zenverio.freizeitparkcheck.api.result.UserAvatarResult;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

import static de.zenverio.freizeitparkcheck.api.HttpClient.*;

public interface UserAvatarEndpoint {
    @GET(API_USER_AVATAR)
    Call<UserAvatarResult> getAvatar();

    @GET(API_USER_AVATAR)
    Call<UserAvatarResult> getAvatar(@Query("userID") long user_id);
}
