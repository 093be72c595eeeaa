/*
 * Holds one slot of a weekly radio schedule. setData reads the slot's fields from an org.json
 * object and then works out the concrete start and end dates, using Berlin time, for the matching
 * weekday of the current week. If that slot has already ended, the dates are pushed one week
 * forward. compareTo orders slots by these computed start dates, and getTime formats them, so
 * setData must run before either is used.
 */
package de.zenverio.freizeitparkcheck.api.result;

import android.graphics.Color;
import android.icu.util.Calendar;
import android.icu.util.TimeZone;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RadioContent implements Serializable, Comparable<RadioContent> {
    private String name;
    private String description;
    private String color;
    private String day;
    private int hour;
    private int end_time;
    private int length;
    private boolean shuffled;

    private Date startDate;
    private Date endDate;


    public String getTitle() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Integer getColor() {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so a
        // malformed color from the schedule surfaces here rather than in setData.
        return Color.parseColor(color);
    }

    public String getTime() {
        // Each date is passed twice, once for the weekday and once for the hour. The zone name
        // comes from endDate.
        return String.format("%ta %tH - %ta %tH %tZ", startDate, startDate, endDate, endDate, endDate);
    }

    public boolean isShuffled() {
        return shuffled;
    }

    /**
     * The schedule gives the length in hours; the duration is in seconds.
     */
    public Integer getDuration() {
        return length * 3600;
    }

    @Override
    public int compareTo(RadioContent other) {
        // startDate is only assigned in setData, so comparing a slot on which setData never ran
        // fails with a NullPointerException.
        return startDate.compareTo(other.startDate);
    }

    /**
     * A missing or mistyped key throws JSONException, which is printed and swallowed. Fields after
     * the failing key keep their earlier values, and the date computation below still runs with
     * whatever was read.
     */
    public void setData(JSONObject jsonObj) {
        try {
            name = jsonObj.getString("name");
            this.day = jsonObj.getString("day");
            hour = jsonObj.getInt("hour");
            // A null end_time becomes 0, which is read as midnight. For example, hour 20 with no
            // end gives a duration of 0 - 20 + 24 = 4 hours.
            if (jsonObj.isNull("end_time"))
                end_time = 0;
            else
                end_time = jsonObj.getInt("end_time");
            description = jsonObj.getString("description");
            color = jsonObj.getString("color");
            length = jsonObj.getInt("length");
            shuffled = jsonObj.getBoolean("shuffled");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Calendar c = Calendar.getInstance();
        // The schedule hours are interpreted in Berlin time, whatever the device's own zone is.
        c.setTimeZone(android.icu.util.TimeZone.getTimeZone("Europe/Berlin"));
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        // Milliseconds are not reset, so the computed dates keep the current millisecond.
        c.set(Calendar.SECOND, 0);

        int iDay;
        // Switching on a null String would throw a NullPointerException, so a null day is first
        // turned into the empty string and falls to the default case.
        switch (day == null ? "" : day) {
            case "mon":
                iDay = Calendar.MONDAY; break;
            case "tue":
                iDay = Calendar.TUESDAY; break;
            case "wed":
                iDay = Calendar.WEDNESDAY; break;
            case "thu":
                iDay = Calendar.THURSDAY; break;
            case "fri":
                iDay = Calendar.FRIDAY; break;
            case "sat":
                iDay = Calendar.SATURDAY; break;
            case "sun":
                iDay = Calendar.SUNDAY; break;
            // Missing or unknown day codes give 0, which moves the date by the day difference
            // from 0 to today.
            default:
                iDay = 0;
        }

        // Moves the date within the current Calendar week by whole 24-hour steps. For example, if
        // today is Thursday (5) and the slot is on Monday (2), the shift is 24 * (2 - 5) = -72
        // hours, which lands on Monday. With Calendar's numbering SUNDAY is 1, so Sunday slots
        // land at the start of the week.
        c.add(Calendar.HOUR_OF_DAY, 24 * (iDay - c.get(Calendar.DAY_OF_WEEK)));

        startDate = c.getTime();

        // Adding 24 to a negative difference lets a slot run past midnight. For example, hour 22
        // with end_time 2 gives -20 + 24 = 4 hours. An end_time equal to hour gives a duration of
        // 0.
        int duration = end_time - hour;
        if (duration < 0) {
            duration += 24;
        }

        c.add(Calendar.HOUR_OF_DAY, duration);

        endDate = c.getTime();

        // If the slot has already ended, the end moves 7 days ahead and the start is taken back
        // from it by the same duration. Afterwards the slot is either running now or still to
        // come.
        if (Calendar.getInstance().getTime().compareTo(endDate) > 0) {
            c.add(Calendar.DAY_OF_YEAR, 7);
            endDate = c.getTime();
            c.add(Calendar.HOUR_OF_DAY, -1 * duration);
            startDate = c.getTime();
        }

    }
}
