/*
 * Status response whose "data" array holds parks. Jackson fills it through setData, while callers
 * read it through getParks. The list starts empty when the key is absent.
 */
package de.zenverio.freizeitparkcheck.api.result.park;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import de.zenverio.freizeitparkcheck.api.result.StatusResult;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ParksResult extends StatusResult {

    List<ParkContent> data = new ArrayList<>();

    public List<ParkContent> getParks() {
        return data;
    }

    public void setData(List<ParkContent> data) {
        this.data = data;
    }

}
