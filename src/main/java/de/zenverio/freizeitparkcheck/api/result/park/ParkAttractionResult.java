/*
 * A status result listing attractions. The list starts empty, so a response without an attractions
 * property leaves an empty list, while the setter replaces the list whole.
 */
package de.zenverio.freizeitparkcheck.api.result.park;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import de.zenverio.freizeitparkcheck.api.result.AttractionContent;
import de.zenverio.freizeitparkcheck.api.result.StatusResult;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ParkAttractionResult extends StatusResult {

    private List<AttractionContent> attractions = new ArrayList<>();

    public List<AttractionContent> getAttractions() {
        return attractions;
    }

    public void setAttractions(List<AttractionContent> attractions) {
        this.attractions = attractions;
    }
}
