/*
 * Adds a park id to the inherited user stats, so one record ties those stats to one park.
 */
package de.zenverio.freizeitparkcheck.api.result;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserParkStatsContent extends UserStatsContent {
    private long parkID;

    public long getParkID() {
        return parkID;
    }

    public void setParkID(long parkID) {
        this.parkID = parkID;
    }

}
