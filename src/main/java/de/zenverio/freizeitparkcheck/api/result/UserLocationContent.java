/*
 * Pairs a park id and title with how many users are counted there at the moment. Every field has a
 * getter and a setter, so an entry can also be built without JSON; extra JSON keys are ignored.
 */
package de.zenverio.freizeitparkcheck.api.result;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Number of users currently in one park.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserLocationContent implements Serializable {

    private long parkID;
    private long count;
    private String title;

    public long getParkID() {
        return parkID;
    }

    public void setParkID(long parkID) {
        this.parkID = parkID;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
