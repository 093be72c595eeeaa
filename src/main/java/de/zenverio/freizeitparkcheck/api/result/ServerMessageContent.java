/*
 * Holds one server event message as mapped from JSON. It stores a creation timestamp plus begin
 * and end times, all in seconds. Derived getters turn these into Dates, into UTC strings labelled
 * GMT, into a compact duration text, and into a PLANNED, CURRENT or PAST state measured against
 * the current clock.
 */
package de.zenverio.freizeitparkcheck.api.result;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerMessageContent implements Serializable {
    private long eventID;
    private String title;
    private String description;
    private long timestamp;
    private long eventTime;
    private long eventEnd;

    public long getEventID() {
        return eventID;
    }

    public void setEventID(long eventID) {
        this.eventID = eventID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getEventTime() {
        return eventTime;
    }

    public void setEventTime(long eventTime) {
        this.eventTime = eventTime;
    }

    public long getEventEnd() {
        return eventEnd;
    }

    public void setEventEnd(long eventEnd) {
        this.eventEnd = eventEnd;
    }

    /**
     * Each of these getters multiplies seconds by 1000 to get the milliseconds Date expects.
     */
    public Date getEventEndDate() {
        return new Date(eventEnd * 1000);
    }

    public Date getEventBeginDate() {
        return new Date(eventTime * 1000);
    }

    public Date getEventDate() {
        return new Date(timestamp * 1000);
    }

    public enum EventType { CURRENT, PAST, PLANNED};

    /**
     * JsonIgnore keeps this derived string out of the JSON properties Jackson maps.
     */
    @JsonIgnore
    public String getEndDateString() {
        // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
        // callers.
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyy HH:mm");
        // The formatter uses UTC, and the result is labelled GMT. The time shown does not follow
        // the device zone.
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        return String.format("%s GMT", formatter.format(getEventEndDate()));
    }

    @JsonIgnore
    public String getBeginDateString() {
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyy HH:mm");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        return String.format("%s GMT", formatter.format(getEventBeginDate()));
    }


    @JsonIgnore
    public String getDurationString() {
        // Integer division drops leftover seconds. For example, 5459 seconds gives 90 minutes.
        long totalMinutes  = (eventEnd - eventTime) / 60;

        // Very short events get a fixed text, as do events whose end lies before their begin,
        // because that difference is negative.
        if (totalMinutes <= 5) {
            return "Wenige Minuten";
        }

        long minutes  = totalMinutes % 60;
        long totalHours = totalMinutes / 60;

        // Up to 36 hours stays in hours:minutes form. For example, 90 minutes gives 01:30h and 36
        // hours gives 36:00h.
        if (totalHours <= 36) {
            return String.format("%02d:%02dh", totalHours, minutes);
        }

        long hours = totalHours % 24;
        long totalDays = totalHours / 24;

        // Above 36 hours the value is split into days, hours and minutes. For example, 2235
        // minutes gives 37 hours, which is 1 day and 13 hours, so the text is 01:13:15d.
        return String.format("%02d:%02d:%02dd", totalDays, hours, minutes);

    }

    /**
     * Returns PLANNED before the begin time and PAST after the end time. Every moment in between
     * returns CURRENT, including the exact begin and end instants.
     */
    public EventType getType() {
        Date now = new Date();

        if (now.before(getEventBeginDate())) {
            return EventType.PLANNED;
        } if (now.after(getEventEndDate())) {
            return EventType.PAST;
        } else {
            return EventType.CURRENT;
        }
    }
}
