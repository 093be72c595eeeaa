/*
 * Extends the event model with rating data from a detail response: the isRate and hasRate flags,
 * the list of ratings and a total rate. Binding follows the parent's field-only rules, and equals
 * adds these rating fields to the parent's comparison.
 */
package de.zenverio.freizeitparkcheck.api.result.park;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.zenverio.freizeitparkcheck.api.result.rating.RatingContent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@JsonAutoDetect(fieldVisibility = Visibility.ANY,
        getterVisibility = Visibility.NONE,
        isGetterVisibility = Visibility.NONE,
        setterVisibility = Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ParkEventDetailContent extends ParkEventContent implements Serializable {

    /**
     * The explicit names fix the JSON keys as "isRate" and "hasRate".
     */
    @JsonProperty("isRate")
    private boolean isRate;
    @JsonProperty("hasRate")
    private boolean hasRate;
    /**
     * Starts empty, so a response without ratings leaves an empty list rather than null.
     */
    private List<RatingContent> rating = new ArrayList<>();
    private double totalRate;
    private boolean success;


    public boolean isRate() {
        return isRate;
    }

    public boolean isHasRate() {
        return hasRate;
    }

    public List<RatingContent> getRating() {
        return rating;
    }

    public double getTotalRate() {
        return totalRate;
    }

    /**
     * The getClass check means a detail object never equals a plain ParkEventContent, even when
     * the shared fields match. The inherited eventID hash stays consistent because super.equals
     * must also hold.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        ParkEventDetailContent that = (ParkEventDetailContent) o;
        return isRate == that.isRate &&
                hasRate == that.hasRate &&
                Double.compare(that.totalRate, totalRate) == 0 &&
                rating.equals(that.rating);
    }
}
