/*
 * A status response whose payload is a flat list of highscore entries. It extends StatusResult, so
 * success and message come along with the list.
 */
package de.zenverio.freizeitparkcheck.api.result;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DefaultHighscoreResult extends StatusResult {
    /**
     * Starts empty, so a response without data gives an empty list.
     */
    private List<HighscoreContent> data = new ArrayList<>();

    public List<HighscoreContent> getData() {
        return data;
    }

    public void setData(List<HighscoreContent> data) {
        this.data = data;
    }
}
