/*
 * Declares one Retrofit GET on API_STATUS, with the reply parsed into a StatusResult.
 */
package de.zenverio.freizeitparkcheck.api;

import de.zenverio.freizeitparkcheck.api.result.StatusResult;

import retrofit2.Call;
import retrofit2.http.GET;

import static de.zenverio.freizeitparkcheck.api.HttpClient.*;

public interface StatusEndpoint {

    @GET(API_STATUS)
    Call<StatusResult> status();
}
