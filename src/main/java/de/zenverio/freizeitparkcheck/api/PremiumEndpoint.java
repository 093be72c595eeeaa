/*
 * Retrofit calls for premium access: a GET that activates a trial, a product list filtered by the
 * android flag, and a POST of a PremiumMessage to the subscription path.
 */
package de.zenverio.freizeitparkcheck.api;

import de.zenverio.freizeitparkcheck.api.message.PremiumMessage;
import de.zenverio.freizeitparkcheck.api.result.PremiumResult;
import de.zenverio.freizeitparkcheck.api.result.StatusResult;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import static de.zenverio.freizeitparkcheck.api.HttpClient.*;

public interface PremiumEndpoint
{
    @GET(API_TRIAL)
    Call<StatusResult> activateTrial();

    /**
     * The boolean is sent as android=true or android=false.
     */
    @GET(API_PREMIUM)
    Call<PremiumResult> getProducts(@Query("android") boolean shouldBeAndroid);

    @POST(API_SUBSCRIPTION)
    Call<StatusResult> premium(@Body PremiumMessage message);
}
