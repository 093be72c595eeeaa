// Stand-in for Play services' Geofence: keeps the request id ("title;parkId").
package com.google.android.gms.location;

public final class Geofence {
    public static final long NEVER_EXPIRE = -1L;
    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;

    private final String requestId;

    private Geofence(String requestId) {
        this.requestId = requestId;
    }

    public String getRequestId() {
        return requestId;
    }

    public static final class Builder {
        private String requestId;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            return this;
        }

        /**
         * Needs nothing set here; Play services throws when the request id, region or transition
         * types are unset.
         */
        public Geofence build() {
            return new Geofence(requestId);
        }
    }
}
