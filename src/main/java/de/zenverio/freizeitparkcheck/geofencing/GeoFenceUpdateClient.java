package de.zenverio.freizeitparkcheck.geofencing;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import de.zenverio.freizeitparkcheck.api.HttpClient;
import de.zenverio.freizeitparkcheck.api.ParkEndpoint;
import de.zenverio.freizeitparkcheck.api.result.park.ParkLocationContent;
import de.zenverio.freizeitparkcheck.api.result.park.ParkLocationResult;
import de.zenverio.freizeitparkcheck.settings.Settings;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GeoFenceUpdateClient {

    private Context ctx;

    public GeoFenceUpdateClient(Context ctx) {
        this.ctx = ctx;
        createGoogleApi();
    }

    /**
     * Method returns true if the gps-coordinates are in the given Radius
     */
    public static boolean isInGeofence(double radius, double lat1, double lon1, double lat2, double lon2) {
        // Strict comparison, so a point exactly on the radius counts as outside.
        return distFrom(lat1, lon1, lat2, lon2) < radius;
    }

    /**
     * Calculates the Distance between two coordinates in Meters
     */
    public static double distFrom(double lat1, double long1, double lat2, double long2) {
        // Haversine distance using a mean earth radius of 6371000 m; two points 0.01 degrees of
        // latitude apart are about 1112 m apart.
        double earthRadius = 6371000;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(long2 - long1);
        double sindLat = Math.sin(dLat / 2);
        double sindLng = Math.sin(dLng / 2);
        double a = Math.pow(sindLat, 2) + Math.pow(sindLng, 2)
                * Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2));
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        return earthRadius * c;
    }

    private void createGoogleApi() {
        // Create an instance of GoogleAPIClient.
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(ctx)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    private GoogleApiClient googleApiClient;

    /**
     * Main function of this class. Updates the List of geofences given with an up-to-date list
     * from the server. Eventually sends an "Enter"-Trigger if we are entering a new Geofence immediately
     */
    public void loadGeofences() {
        //first check if user enabled GPS
        Settings s = Settings.getInstance();
        boolean enabled = Boolean.parseBoolean(s.getSettings(ctx, Settings.ENABLE_GPS, "true"));
        if (!enabled)
            return;

        if (!googleApiClient.isConnected()) {
            googleApiClient.connect();
        }
        // Busy-waits on the calling thread until connected, giving up after 5 s (25 x 200 ms) or
        // on an interrupt, so this must not run where blocking is unacceptable.
        int tries = 0;
        while (!googleApiClient.isConnected()) {
            if (tries++ == 25) return;
            try {
                Thread.sleep(200); // 200ms
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                return;
            }
        }

        // Only if we are connected should we continue an the background thread
        //must happen on mainUI thread
        LocationManager lM = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);

        // Either fine or coarse location is enough for the single location fix.
        if(ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(ctx,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return;
        }

        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_MEDIUM);
        criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
        // Delivers one fix to mLocationListener on the main looper; the rest of the work happens
        // in its callback.
        lM.requestSingleUpdate(criteria, mLocationListener, Looper.getMainLooper());
    }


    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            GeofencesService.LAST_LOCATION_LAT = location.getLatitude();
            GeofencesService.LAST_LOCATION_LON = location.getLongitude();
            HttpClient.getHttpClient().create(ParkEndpoint.class)
                    .getParksNear(location.getLatitude(), location.getLongitude()).enqueue(new Callback<ParkLocationResult>() {
                @Override
                public void onResponse(Call<ParkLocationResult> call, Response<ParkLocationResult> response) {
                    // An empty body or an empty park list leaves the registered geofences
                    // unchanged.
                    if (response.body() == null) {
                        return;
                    }
                    List<ParkLocationContent> geos = response.body().getLocations();
                    if (geos == null || geos.size() == 0) {
                        return;
                    }
                    GeofencesService.setGeofences(geos, ctx);

                    List<Geofence> fences = new ArrayList<>();

                    //now the actual program, convert our List<GeoLocation> into Geofences
                    for (ParkLocationContent l : geos) {
                        Geofence gF = (new Geofence.Builder()
                                .setRequestId(l.getTitle() + ";" + l.getParkID())
                                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                                .setCircularRegion(
                                        l.getLat(),
                                        l.getLng(),
                                        (float) l.getRadius()
                                )
                                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER |
                                        Geofence.GEOFENCE_TRANSITION_EXIT)
                                .build());
                        fences.add(gF);

                        /*
                        If we are already in some fences and then recreate the Geofences, then neither
                        ENTER nor EXIT will be triggered if we are already in the Geofence during
                        the recreating. We then need to send an "Enter" Signal
                        to the server for the park that we are inside of.
                         */
                        if (isInGeofence(l.getRadius(), l.getLat(), l.getLng(), location.getLatitude(), location.getLongitude()))
                            GeoFenceTransitionIntentService.handleTransition(ctx, l.getParkID(), true, l.getTitle());
                        else if (GeofencesService.IN_PARK && GeofencesService.PARK_ID == l.getParkID())
                            GeoFenceTransitionIntentService.handleTransition(ctx, l.getParkID(), false, l.getTitle());
                    }
                    if (fences.size() == 0) {
                        return;
                    }
                    // When no park was entered, the server is told to remove the user from all
                    // parks; parkId -1 is ignored for exits.
                    if (!GeofencesService.IN_PARK) {
                        // Send the absolute minimum to the server. This will make sure that all Parks are removed from the user if we are not an a Park Cord
                        GeoFenceTransitionIntentService.sendToServer(ctx, -1, false);
                    }

                    //here we actually create the geofences
                    if (Boolean.parseBoolean(Settings.getInstance().getSettings(ctx, Settings.ENABLE_GEOFENCES, "true"))) {
                        // INITIAL_TRIGGER_ENTER may also fire ENTER for fences already containing
                        // the device, which handleTransition treats as a repeat entry without a
                        // notification.
                        GeofencingRequest gR = new GeofencingRequest.Builder().setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER).addGeofences(fences).build();
                        GeoFenceUpdateClient.this.addGeofence(gR);
                    }
                }

                @Override
                public void onFailure(Call<ParkLocationResult> call, Throwable t) {
                    ;
                }
            });
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };


    public void clearGeofences() {
        if (!googleApiClient.isConnected()) {
            googleApiClient.connect();
        }
        int tries = 0;
        while (!googleApiClient.isConnected()) {
            if (tries++ == 25) return;
            try {
                Thread.sleep(200); // 200ms
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                return;
            }
        }

        try {
            Intent intent = new Intent(ctx, GeoFenceTransitionIntentService.class);
            // Must match addGeofence exactly (request code 2, same intent) so the same registered
            // fences are removed.
            PendingIntent pendingIntent = PendingIntent.getService(ctx, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            LocationServices.GeofencingApi.removeGeofences(googleApiClient, pendingIntent);
        } catch (SecurityException e) {
            ;
        }
    }

    private void addGeofence(GeofencingRequest request) {
        // Get Pending Intent for "Enter Geofence":
        Intent intent = new Intent(ctx, GeoFenceTransitionIntentService.class);
        // FLAG_UPDATE_CURRENT with request code 2 reuses one PendingIntent for all geofences,
        // which clearGeofences relies on.
        PendingIntent pendingIntent = PendingIntent.getService(ctx, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Registering geofences requires fine location; coarse alone silently skips registration.
        if (ActivityCompat.checkSelfPermission(this.ctx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        //wait until google API finished
        PendingResult<Status> res = LocationServices.GeofencingApi.addGeofences(googleApiClient, request, pendingIntent);

        // res.await() runs on a separate thread, and join blocks the caller until registration
        // finishes.
        Thread th = new Thread(() -> {
            Status stat = res.await();
            stat.getStatus();
        });
        th.start();

        try {
            th.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

}
