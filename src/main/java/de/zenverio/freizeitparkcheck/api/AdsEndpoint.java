/*
 * Single Retrofit GET that fetches the banner list used for the rotating ads.
 */
package de.zenverio.freizeitparkcheck.api;

import de.zenverio.freizeitparkcheck.api.result.BannerResult;

import retrofit2.Call;
import retrofit2.http.GET;

import static de.zenverio.freizeitparkcheck.api.HttpClient.*;

public interface AdsEndpoint
{
    @GET(API_BANNER)
    Call<BannerResult> getBanner();
}
