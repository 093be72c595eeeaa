/*
 * Adds a park id, title, distance and radius to the location fields of LocationContent. Extra JSON
 * keys are ignored, and the class offers getters only.
 */
package de.zenverio.freizeitparkcheck.api.result.park;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import de.zenverio.freizeitparkcheck.api.result.LocationContent;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ParkLocationContent extends LocationContent implements Serializable {

    private long parkID;
    private double distance;
    private String title;
    private double radius;

    public long getParkID() {
        return parkID;
    }

    public double getDistance() {
        return distance;
    }

    public String getTitle() {
        return title;
    }

    public double getRadius() {
        return radius;
    }
}
