/*
 * Mutable holder for an attraction id, max and avg values, vertical max and min, a timestamp, a
 * duration, a seat number and a list of GForceValueMessage samples. Values are filled either all
 * at once by the full constructor or one at a time through the setters.
 */
package de.zenverio.freizeitparkcheck.api.message;

import java.io.Serializable;
import java.util.List;

public class GForceMessage implements Serializable {
    /**
     * attractionId, timestamp and duration are boxed Longs and can be null. The double and int
     * fields fall back to 0 when not set.
     */
    private Long attractionId;
    private double max;
    private double avg;
    private List<GForceValueMessage> force;
    private Long timestamp;
    private double verticalMax;
    private double verticalMin;
    private Long duration;
    private int seat;

    /**
     * Leaves every field at its default, so the boxed Longs and the force list stay null until
     * they are set.
     */
    public GForceMessage() {
        super();
    }

    public GForceMessage(Long attractionId, double max, double avg, List<GForceValueMessage> force, Long timestamp, double verticalMax, double verticalMin, Long duration, int seat) {
        this.attractionId = attractionId;
        this.max = max;
        this.avg = avg;
        // Stores the caller's list itself rather than a copy, so later changes to that list show
        // up in this message.
        this.force = force;
        this.timestamp = timestamp;
        this.verticalMax = verticalMax;
        this.verticalMin = verticalMin;
        this.duration = duration;
        this.seat = seat;
    }

    public Long getAttractionId() {
        return attractionId;
    }

    public void setAttractionId(Long attractionId) {
        this.attractionId = attractionId;
    }

    public double getMax() {
        return max;
    }

    public void setMax(double max) {
        this.max = max;
    }

    public double getAvg() {
        return avg;
    }

    public void setAvg(double avg) {
        this.avg = avg;
    }

    public List<GForceValueMessage> getForce() {
        return force;
    }

    public void setForce(List<GForceValueMessage> force) {
        this.force = force;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public double getVerticalMax() {
        return verticalMax;
    }

    public void setVerticalMax(double verticalMax) {
        this.verticalMax = verticalMax;
    }

    public double getVerticalMin() {
        return verticalMin;
    }

    public void setVerticalMin(double verticalMin) {
        this.verticalMin = verticalMin;
    }

    public Long getDuration() {
        return duration;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public int getSeat() {
        return seat;
    }

    public void setSeat(int seat) {
        this.seat = seat;
    }
}
