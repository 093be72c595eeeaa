/*
 * Holds one check-in with its category, title, image URL and time, and exposes the time only as a
 * Date.
 */
package de.zenverio.freizeitparkcheck.api.result;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Date;

/**
 * One check-in of a user, grouped by category in the check-in lists.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserStatsContent implements Serializable {

    private String category;
    private String title;
    private String imgUrl;
    /**
     * Unix seconds.
     */
    @JsonProperty("time")
    private long time;

    public String getCategory() {
        return category;
    }

    public String getTitle() {
        return title;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    /**
     * Converts the stored Unix seconds to the milliseconds Date expects; time 1,700,000,000 gives
     * new Date(1,700,000,000,000). A missing time stays 0 and yields millisecond 0.
     */
    public Date getDate() {
        return new Date(time * 1000);
    }
}
