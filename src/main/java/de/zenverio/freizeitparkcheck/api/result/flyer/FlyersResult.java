/*
 * A status result carrying a list of flyers. The list starts empty, so a response that omits the
 * property leaves an empty list rather than null, and the setter replaces it whole.
 */
package de.zenverio.freizeitparkcheck.api.result.flyer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import de.zenverio.freizeitparkcheck.api.result.StatusResult;
import de.zenverio.freizeitparkcheck.api.single.item.SingleItemList;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FlyersResult extends StatusResult {
    private List<FlyerContent> flyers = new ArrayList<>();

    @SingleItemList
    public List<FlyerContent> getFlyers() {
        return flyers;
    }

    public void setFlyers(List<FlyerContent> flyers) {
        this.flyers = flyers;
    }
}
