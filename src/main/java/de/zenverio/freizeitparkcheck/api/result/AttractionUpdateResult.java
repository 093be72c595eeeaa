/*
 * Status response that also carries a waitingTime, which stays 0 when the JSON leaves it out.
 */
package de.zenverio.freizeitparkcheck.api.result;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AttractionUpdateResult extends StatusResult {
    private long waitingTime = 0;

    public long getWaitingTime() {
        return waitingTime;
    }
}
