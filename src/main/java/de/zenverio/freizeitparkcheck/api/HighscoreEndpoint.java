/*
 * Three Retrofit GETs for leaderboards: an overall one with its own result type, and separate
 * attraction and park boards that share DefaultHighscoreResult.
 */
package de.zenverio.freizeitparkcheck.api;

import de.zenverio.freizeitparkcheck.api.result.DefaultHighscoreResult;
import de.zenverio.freizeitparkcheck.api.result.HighscoreResult;

import retrofit2.Call;
import retrofit2.http.GET;

import static de.zenverio.freizeitparkcheck.api.HttpClient.*;

public interface HighscoreEndpoint
{
    @GET(API_HIGHSCORE)
    Call<HighscoreResult> getHighscore();

    @GET(API_HIGHSCORE_ATTRACTION)
    Call<DefaultHighscoreResult> getAttractionHighscore();

    @GET(API_HIGHSCORE_PARK)
    Call<DefaultHighscoreResult> getParkHighscore();
}
