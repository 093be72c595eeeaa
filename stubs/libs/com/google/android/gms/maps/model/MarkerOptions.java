// Stand-in for Google Maps' MarkerOptions; only the title is read back.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    String title;

    /**
     * Ignored here, unlike Google Maps.
     */
    public MarkerOptions position(LatLng position) {
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }
}
