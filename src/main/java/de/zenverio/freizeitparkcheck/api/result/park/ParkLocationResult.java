/*
 * Adds a list of park locations to the status fields of StatusResult. The list starts empty, so a
 * response without locations yields an empty list rather than null.
 */
package de.zenverio.freizeitparkcheck.api.result.park;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import de.zenverio.freizeitparkcheck.api.result.StatusResult;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ParkLocationResult extends StatusResult {

    private List<ParkLocationContent> locations = new ArrayList<>();

    public List<ParkLocationContent> getLocations() {
        return locations;
    }

    public void setLocations(List<ParkLocationContent> locations) {
        this.locations = locations;
    }
}
