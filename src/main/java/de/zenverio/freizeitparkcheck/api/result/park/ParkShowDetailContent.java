/*
 * Carries a park show's details plus the user's rating data, on top of the fields inherited from
 * ParkShowContent. Jackson reads and writes the fields directly, ignoring all getters and setters,
 * and drops unknown JSON keys. The two rating flags are bound to the JSON keys "isRate" and
 * "hasRate" by name. Equality first requires the inherited show fields to match and then compares
 * the rating fields.
 */
package de.zenverio.freizeitparkcheck.api.result.park;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.zenverio.freizeitparkcheck.api.result.rating.RatingContent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ParkShowDetailContent extends ParkShowContent implements Serializable {

    @JsonProperty("isRate")
    private boolean isRate;
    @JsonProperty("hasRate")
    private boolean hasRate;
    private double totalRate;
    /**
     * Starts empty, so getRating returns a list even when the JSON has no "rating" key.
     */
    private List<RatingContent> rating = new ArrayList<>();
    private boolean success;

    public boolean isRate(){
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

    @Override
    public boolean equals(Object o) {

        if(this == o)
            return true;

        if(o == null || getClass() != o.getClass())
            return false;

        if(!super.equals(o))
            return false;
        ParkShowDetailContent that = (ParkShowDetailContent) o;

        // Double.compare makes a NaN total equal to another NaN, and treats 0.0 and -0.0 as
        // different.
        return Double.compare(that.totalRate, totalRate) == 0
                && isRate == that.isRate
                && hasRate == that.hasRate
                && rating.equals(that.rating);
    }

}
