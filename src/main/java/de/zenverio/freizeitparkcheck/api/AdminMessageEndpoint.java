/*
 * Retrofit calls for admin messages, all on one path: a list, a single message picked by the
 * objectID query, and a POST that marks a message read by the messageID query.
 */
package de.zenverio.freizeitparkcheck.api;

import de.zenverio.freizeitparkcheck.api.result.AdminMessage;
import de.zenverio.freizeitparkcheck.api.result.AdminMessageResult;
import de.zenverio.freizeitparkcheck.api.single.item.SingleItemCall;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import static de.zenverio.freizeitparkcheck.api.HttpClient.*;

public interface AdminMessageEndpoint
{
    @GET(API_ADMIN_MESSAGE)
    Call<AdminMessageResult> getAdminMessages();

    /**
     * The annotation names AdminMessage as the item type, while the return type stays the list
     * result.
     */
    @SingleItemCall(AdminMessage.class)
    @GET(API_ADMIN_MESSAGE)
    Call<AdminMessageResult> getAdminMessage(@Query("objectID") long ID);

    @POST(API_ADMIN_MESSAGE)
    Call<AdminMessageResult> markAsRead(@Query("messageID") long ID);
}
