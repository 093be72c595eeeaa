package de.zenverio.freizeitparkcheck.api;

import de.zenverio.freizeitparkcheck.api.result.UserStatusResult;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * Takes no arguments, so the credentials checked are the ones sent with the request.
 */
public interface UserCheckEndpoint {

    @GET("user-check.php")
    Call<UserStatusResult> checkCredentials();
}
