/*
 * A status response holding a list of image entries.
 */
package de.zenverio.freizeitparkcheck.api.result;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ImagesResult extends StatusResult {
    /**
     * Starts empty, so a response without data gives an empty list.
     */
    private List<ImageContent> data = new ArrayList<>();

    public List<ImageContent> getData() {
        return data;
    }

    public void setData(List<ImageContent> data) {
        this.data = data;
    }
}
