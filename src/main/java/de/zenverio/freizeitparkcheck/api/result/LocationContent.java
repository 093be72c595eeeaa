package de.zenverio.freizeitparkcheck.api.result;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * A coordinate pair, used for park outlines and as the base of the nearby-park entries.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LocationContent implements Serializable {

    /**
     * Both stay 0.0 when the JSON lacks the key, and that still reads as a real coordinate.
     */
    private double lat;
    private double lng;

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
