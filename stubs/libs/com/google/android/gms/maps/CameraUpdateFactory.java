// Stand-in for Google Maps' CameraUpdateFactory: computes the visible region of the move.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        // A screen shows about two 256 px tiles across; one tile spans 360 / 2^zoom degrees.
        double half = 360 / Math.pow(2, zoom);
        return new CameraUpdate(new LatLngBounds(new LatLng(latLng.latitude - half, latLng.longitude - half),
                new LatLng(latLng.latitude + half, latLng.longitude + half)));
    }

    /**
     * The padding is ignored here, unlike the Maps SDK.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(bounds);
    }
}
