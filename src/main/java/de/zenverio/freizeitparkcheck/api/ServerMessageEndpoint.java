/*
 * Declares a single Retrofit GET on the SERVER_MESSAGES path whose response is parsed into
 * ServerMessageResult.
 */
package de.zenverio.freizeitparkcheck.api;

import de.zenverio.freizeitparkcheck.api.result.ServerMessageResult;

import retrofit2.Call;
import retrofit2.http.GET;

import static de.zenverio.freizeitparkcheck.api.HttpClient.*;

public interface ServerMessageEndpoint {
    @GET(SERVER_MESSAGES)
    Call<ServerMessageResult> getMessages();
}
