/*
 * A status response carrying a list of user location entries alongside the success flag and
 * message.
 */
package de.zenverio.freizeitparkcheck.api.result;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LocationResult extends StatusResult {
    /**
     * Starts empty, so a response without data gives an empty list.
     */
    private List<UserLocationContent> data = new ArrayList<>();

    public List<UserLocationContent> getData() {
        return data;
    }

    public void setData(List<UserLocationContent> data) {
        this.data = data;
    }
}
