/*
 * Status response for ratings, with the same rating fields as ParkShowDetailContent: the two flags
 * bound to the JSON keys "isRate" and "hasRate", a total rate, and the list of rating entries. The
 * list starts empty, so getRating returns an empty list when the JSON has none, and setRating can
 * replace the list.
 */
package de.zenverio.freizeitparkcheck.api.result.rating;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.zenverio.freizeitparkcheck.api.result.StatusResult;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RatingResult extends StatusResult {

    @JsonProperty("isRate")
    private boolean isRate;
    @JsonProperty("hasRate")
    private boolean hasRate;

    private double totalRate;

    private List<RatingContent> rating = new ArrayList<>();

    public boolean isRate(){
        return isRate;
    }

    public boolean isHasRate() {
        return hasRate;
    }

    public double getTotalRate() {
        return totalRate;
    }

    public List<RatingContent> getRating() {
        return rating;
    }

    public void setRating(List<RatingContent> rating) {
        this.rating = rating;
    }
}
