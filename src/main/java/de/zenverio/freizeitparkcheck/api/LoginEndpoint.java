/*
 * One Retrofit POST that sends a LoginMessage as JSON and returns an ApiKeyContent.
 */
package de.zenverio.freizeitparkcheck.api;

import de.zenverio.freizeitparkcheck.api.message.LoginMessage;
import de.zenverio.freizeitparkcheck.api.result.ApiKeyContent;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

import static de.zenverio.freizeitparkcheck.api.HttpClient.*;

public interface LoginEndpoint
{
    @POST(API_LOGIN)
    Call<ApiKeyContent> login(@Body LoginMessage loginMessage);
}
