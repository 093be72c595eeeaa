package de.zenverio.freizeitparkcheck.api.result.park;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import de.zenverio.freizeitparkcheck.api.result.StatusResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Event list, of all parks or of one park; empty when the response has no data.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ParkEventResult extends StatusResult {

    /**
     * Starts empty, so callers can iterate without a null check when the reply has no data key.
     */
    private List<ParkEventContent> data = new ArrayList<>();

    public List<ParkEventContent> getData() {
        return data;
    }

    public void setData(List<ParkEventContent> data) {
        this.data = data;
    }
}
