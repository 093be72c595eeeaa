/*
 * A status response that returns a single rating value.
 */
package de.zenverio.freizeitparkcheck.api.result;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RatingResult extends StatusResult {
    /**
     * Defaults to 0 when the response carries no rating.
     */
    private long rating = 0;

    public long getRating() {
        return rating;
    }
}
