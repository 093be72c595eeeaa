/*
 * Retrofit calls for the chat on one path, separated by HTTP method: GET lists messages, POST
 * sends a ChatMessage as JSON, and DELETE removes one by chatID.
 */
package de.zenverio.freizeitparkcheck.api;

import de.zenverio.freizeitparkcheck.api.message.ChatMessage;
import de.zenverio.freizeitparkcheck.api.result.ChatResult;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import static de.zenverio.freizeitparkcheck.api.HttpClient.*;

public interface ChatEndpoint
{
    @GET(API_CHAT)
    Call<ChatResult> getMessages();

    @POST(API_CHAT)
    Call<ChatResult> postMessage(@Body ChatMessage content);

    @DELETE(API_CHAT)
    Call<ChatResult> deleteMessage(@Query("chatID")long ID);
}
