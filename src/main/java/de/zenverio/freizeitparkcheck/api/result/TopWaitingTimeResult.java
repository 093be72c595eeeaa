/*
 * A status response carrying a list of attraction entries as its data.
 */
package de.zenverio.freizeitparkcheck.api.result;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TopWaitingTimeResult extends StatusResult {
    /**
     * Starts empty, so a response without data gives an empty list.
     */
    private List<AttractionContent> data = new ArrayList<>();

    public List<AttractionContent> getData() {
        return data;
    }

    public void setData(List<AttractionContent> data) {
        this.data = data;
    }
}
