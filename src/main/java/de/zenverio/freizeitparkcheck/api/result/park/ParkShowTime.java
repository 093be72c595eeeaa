/*
 * Holds a show's start times and dates as JSON strings and turns each list into Date values on
 * first request. Jackson sees only the fields, and the two Date caches are ignored, so they are
 * neither read from nor written to JSON. Each getter parses its string list once and keeps the
 * result, so later changes to the string lists do not reach a cache that is already built.
 * Equality and hash use only the two string lists.
 */
package de.zenverio.freizeitparkcheck.api.result.park;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ParkShowTime implements Serializable {

    private List<String> times = new ArrayList<>();
    private List<String> dates = new ArrayList<>();
    @JsonIgnore
    private List<Date> timesList = null;
    @JsonIgnore
    private List<Date> datesList = null;

    @Override
    public boolean equals(Object o) {

        if(this == o)
            return true;

        if(o == null || getClass() != o.getClass())
            return false;
        ParkShowTime time = (ParkShowTime) o;

        return Objects.equals(times, time.times)
                && Objects.equals(dates, time.dates);
    }

    @Override
    public int hashCode() {
        return Objects.hash(times, dates);
    }

    public List<String> getTimes() {
        return times;
    }

    public List<String> getDates() {
        return dates;
    }

    /**
     * Parses each entry with the pattern HH:mm in the default time zone, so "14:30" gives a Date
     * with only hour and minute set. Entries that fail to parse are skipped, so the result can be
     * shorter than times.
     */
    public List<Date> getTimesList() {

        if(timesList == null){

            timesList = new ArrayList<>();
            final DateFormat df = new SimpleDateFormat("HH:mm");

            for(String time : times){

                try{
                    timesList.add(df.parse(time));
                } catch(ParseException ex) { }

            }

        }

        return timesList;

    }

    /**
     * Same one-time parsing as getTimesList, with the pattern yyyy-MM-dd, so each date becomes
     * midnight of that day in the default time zone. Unparseable entries are skipped.
     */
    public List<Date> getDatesList() {

        if(datesList == null){

            datesList = new ArrayList<>();
            final DateFormat df = new SimpleDateFormat("yyyy-MM-dd");

            for(String date : dates){

                try{
                    datesList.add(df.parse(date));
                }catch(ParseException ex){ }

            }

        }

        return datesList;

    }

}
