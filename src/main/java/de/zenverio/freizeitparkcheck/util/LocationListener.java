/*
 * Stores the last location it receives and passes platform location callbacks on to the
 * CompleteListener methods: a new location or an available provider calls onComplete, and any
 * other status or a disabled provider calls onError.
 */
package de.zenverio.freizeitparkcheck.util;

import android.location.Location;
import android.location.LocationProvider;
import android.os.Bundle;

import de.zenverio.freizeitparkcheck.events.CompleteListener;

/**
 * A location listener which stores the received location and
 * reports the result via {@link CompleteListener}.
 */
public abstract class LocationListener implements android.location.LocationListener, CompleteListener {

    public Location newLocation = null;
    public boolean withGps = false;

    @Override
    public void onLocationChanged(Location location) {
        // Stored before onComplete so that the callback can read it.
        newLocation = location;
        onComplete();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        switch (status) {
            case LocationProvider.AVAILABLE:
                onComplete();
                // Set after onComplete, so inside that call it still holds its previous value.
                withGps = true;
                break;
            case LocationProvider.OUT_OF_SERVICE:
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
            default:
                withGps = false;
                onError(null);
                break;
        }
    }

    @Override
    public void onProviderEnabled(String provider) { }

    @Override
    public void onProviderDisabled(String provider) {
        // ImageUtil.loadLocation also calls this once its request has been made.
        onError(null);
    }
}
