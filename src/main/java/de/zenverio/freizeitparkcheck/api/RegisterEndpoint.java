/*
 * Declares one Retrofit POST that sends a RegisterMessage as the request body and parses the reply
 * into ApiKeyContent.
 */
package de.zenverio.freizeitparkcheck.api;

import de.zenverio.freizeitparkcheck.api.message.RegisterMessage;
import de.zenverio.freizeitparkcheck.api.result.ApiKeyContent;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

import static de.zenverio.freizeitparkcheck.api.HttpClient.*;

public interface RegisterEndpoint {

    @POST(API_REGISTER)
    Call<ApiKeyContent> register(@Body RegisterMessage message);
}
