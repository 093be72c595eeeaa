/*
 * A status response whose highscore lists are grouped under string keys, each key holding its own
 * list of entries.
 */
package de.zenverio.freizeitparkcheck.api.result;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HighscoreResult extends StatusResult {
    /**
     * Starts as an empty HashMap, so a response without data has no keys and no ordering between
     * groups.
     */
    private Map<String, List<HighscoreContent>> data = new HashMap<>();

    public Map<String, List<HighscoreContent>> getData() {
        return data;
    }

    public void setData(Map<String, List<HighscoreContent>> data) {
        this.data = data;
    }

}
