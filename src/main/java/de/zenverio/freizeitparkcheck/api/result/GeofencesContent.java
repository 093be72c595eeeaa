/*
 * Holds the geofence of one park: a centre given as longitude and latitude plus a map radius. The
 * values are mapped from JSON and exposed through read-only getters.
 */
package de.zenverio.freizeitparkcheck.api.result;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GeofencesContent implements Serializable {
    private long parkID;
    private double mapRadius;
    private double mapGeoLng;
    private double mapGeoLat;

    public long getParkID() {
        return parkID;
    }

    public double getMapRadius() {
        return mapRadius;
    }

    public double getMapGeoLng() {
        return mapGeoLng;
    }

    public double getMapGeoLat() {
        return mapGeoLat;
    }
}
