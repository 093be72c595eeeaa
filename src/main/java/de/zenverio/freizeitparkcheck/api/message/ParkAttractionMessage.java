/*
 * Request data that pairs a time value with an attraction ID. There is no no-argument constructor,
 * so both values must be given when it is built; the setters can change them afterwards.
 */
package de.zenverio.freizeitparkcheck.api.message;

import java.io.Serializable;

public class ParkAttractionMessage implements Serializable {

    private long time;
    private long attractionID;

    public ParkAttractionMessage(long time, long attractionID) {
        this.time = time;
        this.attractionID = attractionID;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getAttractionID() {
        return attractionID;
    }

    public void setAttractionID(long attractionID) {
        this.attractionID = attractionID;
    }
}
