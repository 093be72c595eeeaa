/*
 * User statistics narrowed to one attraction, adding the attraction id to the fields inherited
 * from UserStatsContent.
 */
package de.zenverio.freizeitparkcheck.api.result;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserAttractionStatsContent extends UserStatsContent {

    private long attractionID;

    public long getAttractionID() {
        return attractionID;
    }

    public void setAttractionID(long attractionID) {
        this.attractionID = attractionID;
    }
}
