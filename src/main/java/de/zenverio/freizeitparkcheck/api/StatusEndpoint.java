package de.zenverio.freizeitparkcheck.api;

import de.zenverio.freizeitparkcheck.api.result.StatusResult;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * Returns only a StatusResult, with no payload of its own.
 */
public interface StatusEndpoint {

    @GET("status.php")
    Call<StatusResult> status();
}
