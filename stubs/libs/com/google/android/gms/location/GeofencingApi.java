// Stand-in for Play services' GeofencingApi: keeps the added geofences per PendingIntent until removed.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GeofencingApi {
    private final Map<PendingIntent, List<Geofence>> geofences = new LinkedHashMap<>();

    GeofencingApi() {
    }

    public synchronized PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        List<Geofence> kept = geofences.get(pendingIntent);
        if (kept == null) {
            kept = new ArrayList<>();
            geofences.put(pendingIntent, kept);
        }
        // Same-id geofences pile up here; Play services replaces an earlier geofence with that
        // request id.
        kept.addAll(request.getGeofences());
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        geofences.remove(pendingIntent);
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    /** The registered geofences, as the location host would watch them. */
    public synchronized List<Geofence> getGeofences() {
        List<Geofence> all = new ArrayList<>();
        for (List<Geofence> list : geofences.values()) {
            all.addAll(list);
        }
        return all;
    }
}
