/*
 * Status response with one AttractionContent plus lists of AttractionDetails and RatingContent. It
 * inherits the StatusResult fields, and unknown JSON keys are ignored.
 */
package de.zenverio.freizeitparkcheck.api.result;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import de.zenverio.freizeitparkcheck.api.result.rating.RatingContent;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AttractionDetailsResult extends StatusResult {
    /**
     * The lists start empty, so a response without these keys gives empty lists rather than null;
     * the setters can still store null.
     */
    private List<AttractionDetails> details = new ArrayList<>();
    private AttractionContent attraction;
    private List<RatingContent> rating = new ArrayList<>();

    public List<AttractionDetails> getDetails() {
        return details;
    }

    public void setDetails(List<AttractionDetails> details) {
        this.details = details;
    }

    public AttractionContent getAttraction() {
        return attraction;
    }

    public void setAttraction(AttractionContent attraction) {
        this.attraction = attraction;
    }

    public List<RatingContent> getRating() {
        return rating;
    }

    public void setRating(List<RatingContent> rating) {
        this.rating = rating;
    }
}
