/*
 * Describes one recorded G-force ride: who rode, when, in which seat and for how long. It also
 * holds the measured vertical minimum and maximum, the average and the peak values, plus the park
 * and attraction the ride belongs to. Because it extends UserDataResult, each record also carries
 * the rider's profile fields and group color lookup. Values are only read once deserialized, and
 * unknown JSON properties are skipped.
 */
package de.zenverio.freizeitparkcheck.api.result.gforce;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import de.zenverio.freizeitparkcheck.api.result.UserDataResult;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GForceContent extends UserDataResult {

    private long id;
    private long time;
    /**
     * Declared next to the inherited username field; each is filled from its own case-sensitive
     * JSON key, userName or username.
     */
    private String userName;
    private int seat;
    private long duration;
    private boolean reported;
    private double verticalMin;
    private double verticalMax;
    private double avg;
    private double max;

    private long parkID;
    private String parkName;
    private String parkLogoUrl;
    private long attractionID;
    private String attractionName;
    private String attractionType;

    public String getUserName() {
        return userName;
    }

    public int getSeat() {
        return seat;
    }

    public long getId() {
        return id;
    }

    public long getTime() {
        return time;
    }

    public boolean isReported() {
        return reported;
    }

    public double getVerticalMax() {
        return verticalMax;
    }

    public double getVerticalMin() {
        return verticalMin;
    }

    public double getMax() {
        return max;
    }

    public double getAvg() {
        return avg;
    }

    public long getDuration() {
        return duration;
    }

    public long getAttractionID() {
        return attractionID;
    }

    public long getParkID() {
        return parkID;
    }

    public String getParkName() {
        return parkName;
    }

    public String getAttractionName() {
        return attractionName;
    }

    public String getParkLogoUrl() {
        return parkLogoUrl;
    }

    public String getAttractionType() {
        return attractionType;
    }

}
