/*
 * A status response holding the radio schedule as a list of slots, read through getRadioSchedule.
 */
package de.zenverio.freizeitparkcheck.api.result;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RadioResult extends StatusResult {
    /**
     * Starts empty, so a response without data has an empty schedule.
     */
    List<RadioContent> data = new ArrayList<>();

    public List<RadioContent> getRadioSchedule() {
        return data;
    }

    public void setData(List<RadioContent> data) {
        this.data = data;
    }
}
