// Stand-in for Google Maps' BitmapDescriptor: names a marker image; the map draws nothing.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
