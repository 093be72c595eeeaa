/*
 * A status response that pairs a last-update time in seconds with a list of gallery images. The
 * list getter is marked with SingleItemList, and getTime turns the stored seconds into a Date.
 */
package de.zenverio.freizeitparkcheck.api.result;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import de.zenverio.freizeitparkcheck.api.single.item.SingleItemList;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LastUpdateResult extends StatusResult {
    private long lastUpdate;
    /**
     * Starts empty, so a response without gallery data gives an empty list.
     */
    private List<ImageContent> gallery = new ArrayList<>();

    public long getLastUpdate() {
        return lastUpdate;
    }

    @SingleItemList
    public List<ImageContent> getGallery() {
        return gallery;
    }

    public void setGallery(List<ImageContent> gallery) {
        this.gallery = gallery;
    }

    /**
     * Multiplies by 1000 because lastUpdate is in seconds and Date takes milliseconds. For
     * example, 2 seconds becomes 2000 ms.
     */
    public Date getTime() {
        return new Date(lastUpdate * 1000);
    }
}
