/*
 * Declares one Retrofit GET on API_USER_CHECK that sends no parameters of its own and parses the
 * reply into UserStatusResult.
 */
package de.zenverio.freizeitparkcheck.api;

import de.zenverio.freizeitparkcheck.api.result.UserStatusResult;

import retrofit2.Call;
import retrofit2.http.GET;

import static de.zenverio.freizeitparkcheck.api.HttpClient.*;

public interface UserCheckEndpoint {

    @GET(API_USER_CHECK)
    Call<UserStatusResult> checkCredentials();
}
