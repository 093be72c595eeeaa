/*
 * A status response carrying the list of park geofences alongside the success flag and message.
 */
package de.zenverio.freizeitparkcheck.api.result;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GeofencesResult extends StatusResult {
    /**
     * Starts empty, so a response lacking the geofences key yields no fences.
     */
    private List<GeofencesContent> geofences = new ArrayList<>();

    public List<GeofencesContent> getGeofences() {
        return geofences;
    }

    public void setGeofences(List<GeofencesContent> geofences) {
        this.geofences = geofences;
    }
}
