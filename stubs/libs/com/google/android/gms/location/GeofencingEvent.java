// Stand-in for Play services' GeofencingEvent: reads the transition and triggering geofence ids from intent extras.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingEvent {
    /** int extra: GEOFENCE_TRANSITION_ENTER or GEOFENCE_TRANSITION_EXIT. */
    public static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    /** String[] extra: the request ids of the triggering geofences. */
    public static final String EXTRA_GEOFENCE_IDS = "com.google.android.location.intent.extra.geofence_list";

    private final int transition;
    private final List<Geofence> geofences = new ArrayList<>();

    private GeofencingEvent(Intent intent) {
        transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        String[] ids = intent.getStringArrayExtra(EXTRA_GEOFENCE_IDS);
        if (ids != null) {
            for (String id : ids) {
                geofences.add(new Geofence.Builder().setRequestId(id).build());
            }
        }
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent);
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return geofences;
    }
}
