/*
 * Parameterless Retrofit GETs for the home screen data: user locations, geofences, the longest
 * waiting times and park images, each on its own path.
 */
package de.zenverio.freizeitparkcheck.api;

import de.zenverio.freizeitparkcheck.api.result.GeofencesResult;
import de.zenverio.freizeitparkcheck.api.result.ImagesResult;
import de.zenverio.freizeitparkcheck.api.result.LocationResult;
import de.zenverio.freizeitparkcheck.api.result.TopWaitingTimeResult;

import retrofit2.Call;
import retrofit2.http.GET;

import static de.zenverio.freizeitparkcheck.api.HttpClient.*;

public interface HomeEndpoint
{
    @GET(API_LOCATION)
    Call<LocationResult> getUserLocations();

    @GET(API_GEOFENCES)
    Call<GeofencesResult> getGeofences();

    @GET(API_TOP_WAITING_TIME)
    Call<TopWaitingTimeResult> getTopWaitingTime();

    @GET(API_PARK_IMAGES)
    Call<ImagesResult> getParkImages();
}
