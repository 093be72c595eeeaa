// Stand-in for Play services' LocationServices.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
    public static final Api API = new Api();
    public static final GeofencingApi GeofencingApi = new GeofencingApi();
}
