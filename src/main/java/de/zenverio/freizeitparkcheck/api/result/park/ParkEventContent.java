/*
 * Holds one park event as read from JSON and derives display values from it. Jackson fills the
 * private fields directly and skips unknown keys. On the first getFutureDates call, the string
 * dates are parsed into a sorted list of the dates that are not before
 * DateUtil.getDateWithoutTime; isToday and getDateString then read that list. getDistance caches
 * the distance from the park to the last location GeofencesService recorded, and recomputes it on
 * a call made more than five minutes after the last computation.
 */
package de.zenverio.freizeitparkcheck.api.result.park;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.result.TypeContent;
import de.zenverio.freizeitparkcheck.geofencing.GeoFenceUpdateClient;
import de.zenverio.freizeitparkcheck.geofencing.GeofencesService;
import de.zenverio.freizeitparkcheck.util.DateUtil;

import java.io.Serializable;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Only fields are auto-detected, private ones included, so JSON keys map to field names and
 * getters and setters play no part in binding. Keys without a matching field are skipped.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY,
        getterVisibility = Visibility.NONE,
        isGetterVisibility = Visibility.NONE,
        setterVisibility = Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ParkEventContent implements Serializable, ParkColorSet{

    /**
     * Five minutes in milliseconds (5 * 60 * 1000 = 300000). Once the cached distance is older
     * than this, getDistance recomputes it.
     */
    @JsonIgnore
    private static final long UPDATE_CYCLE = 5 * 60 *1000;

    private long eventID;
    private long parkID;
    private String title;
    private String parkLogo;
    private String img;
    private String link;
    private String parkTitle;
    private double parkLng;
    private double parkLat;
    private TypeContent type;
    private String text;
    /**
     * Raw dates as "yyyy-MM-dd" strings. computeFutureDates drops any entry that fails to parse.
     */
    private List<String> dates;
    private boolean highlighted = false;
    /**
     * computeFutureDates fills this only while it is null, so once it is set, every later call
     * reuses the same list without filtering it against today again.
     */
    private List<Date> futureDates;

    /**
     * Color values handed out through ParkColorSet. Each stays null when the JSON lacks its key.
     */
    private String appColorHeader = null;
    private String appColorTintItemBar = null;
    private String appColorTintHeader = null;
    private String appColorBackground = null;
    private String appColorDarkHeader = null;
    private String appColorDarkTintItemBar = null;
    private String appColorDarkTintHeader = null;
    private String appColorDarkBackground = null;

    /**
     * Epoch milliseconds of the last distance computation. The value 0 means none has happened
     * yet.
     */
    @JsonIgnore
    private long distanceLastUpdate = 0;

    /**
     * The negative start value marks the distance as not yet computed. getDistance returns it as
     * is while no last location is known.
     */
    @JsonIgnore
    private double distance = -1.0;

    @JsonIgnore
    public String getDiacriticalInsensitiveTitle(){
       // NFD splits accented letters into a base letter plus combining marks, and the regex
       // deletes runs of those marks, so "Ä" becomes "A" and "café" becomes "cafe".
       return Normalizer.normalize(title, Normalizer.Form.NFD).replaceAll("\\p{InCOMBINING_DIACRITICAL_MARKS}+", "");
    }

    @JsonIgnore
    public List<Date> getFutureDates() {
       // isToday and getDateString read the futureDates field directly only after calling this
       // getter, which guarantees the list has been built.
       computeFutureDates();
        return futureDates;
    }

    @JsonIgnore
    public boolean isToday(){
        if(getFutureDates().size()==0)
            return false;

        // The earliest future date sits at index 0 because computeFutureDates sorts the list. It
        // counts as today only when its milliseconds exactly equal those of
        // DateUtil.getDateWithoutTime.
        Date c = futureDates.get(0);
        Date d = DateUtil.getDateWithoutTime();
        return c.getTime()==d.getTime();
    }

    @JsonIgnore
    public String getDateString(Context c){
        if(getFutureDates().size()==0)
            return "";

        Date zero = DateUtil.getDateWithoutTime();
        Date d = futureDates.get(0);

        // A first date equal to today gives the plain today text, with no date shown.
        if(d.getTime() == zero.getTime()){
            return c.getString(R.string.event_time_today);
        }else {
            SimpleDateFormat format = new SimpleDateFormat(c.getString(R.string.event_time_date_pattern),Locale.getDefault());
            String str;

            // One remaining date uses the event_time_on text and more than one uses
            // event_time_as_of. For example, two upcoming dates produce the as-of text with the
            // nearer date.
            if(futureDates.size()==1){
                str = c.getString(R.string.event_time_on);
            }else if(futureDates.size()>=1){
                str = c.getString(R.string.event_time_as_of);
            }else{
                str = "%s";
            }

            // The chosen resource string serves as a String.format pattern, with the first date,
            // formatted by the localized event_time_date_pattern, as its single argument.
            return String.format(str,format.format(d));
        }
    }

    @JsonIgnore
    private void computeFutureDates() {
        if(futureDates != null)
            return;

        // No time zone is set, so each parsed date is midnight of that day in the device's default
        // zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

        List<Date> all = new ArrayList<>();

        // A string that fails to parse is skipped, so malformed entries never reach futureDates.
        for (String s : dates) {
            try {
                Date d = format.parse(s);
                all.add(d);
            } catch (ParseException e) {
                // Ignore
            }
        }

        Date d = DateUtil.getDateWithoutTime();

        futureDates = new ArrayList<>();
        for(Date a : all){

            // Dates before DateUtil.getDateWithoutTime are dropped. A date equal to it is kept and
            // later counts as today.
            if(a.before(d))
                continue;

            futureDates.add(a);
        }

        // Ascending order puts the next date at index 0, which isToday and getDateString rely on.
        Collections.sort(futureDates);
    }

    @JsonIgnore
    public double getDistance(){
        // A zero latitude or longitude counts as no known location. In that case the cached value
        // is returned, which is -1.0 if it was never computed.
        if(GeofencesService.LAST_LOCATION_LAT !=0 &&
                (GeofencesService.LAST_LOCATION_LON !=0)){
            // The distance is recomputed when nothing is cached yet or the cached value is older
            // than UPDATE_CYCLE. For example, if it was computed at 1000 ms, a call at 250000 ms
            // reuses it and a call at 302000 ms recomputes it.
            if(distance < 0.0 ||
                    (System.currentTimeMillis()-distanceLastUpdate>UPDATE_CYCLE)){
                distance = GeoFenceUpdateClient.distFrom(parkLat,parkLng,GeofencesService.LAST_LOCATION_LAT,GeofencesService.LAST_LOCATION_LON);
                distanceLastUpdate = System.currentTimeMillis();
            }
        }

        return distance;
    }

    /**
     * Compares ids, park coordinates, the highlight flag, title, logo, image, link, park title,
     * type and the eight colors. The text and dates are left out.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ParkEventContent that = (ParkEventContent) o;
        return eventID == that.eventID &&
                parkID == that.parkID &&
                Double.compare(that.parkLng, parkLng) == 0 &&
                Double.compare(that.parkLat, parkLat) == 0 &&
                highlighted == that.highlighted &&
                Objects.equals(title, that.title) &&
                Objects.equals(parkLogo, that.parkLogo) &&
                Objects.equals(img, that.img) &&
                Objects.equals(link, that.link) &&
                Objects.equals(parkTitle, that.parkTitle) &&
                Objects.equals(type, that.type) &&
                Objects.equals(appColorHeader, that.appColorHeader) &&
                Objects.equals(appColorTintItemBar, that.appColorTintItemBar) &&
                Objects.equals(appColorTintHeader, that.appColorTintHeader) &&
                Objects.equals(appColorBackground, that.appColorBackground) &&
                Objects.equals(appColorDarkHeader, that.appColorDarkHeader) &&
                Objects.equals(appColorDarkTintItemBar, that.appColorDarkTintItemBar) &&
                Objects.equals(appColorDarkTintHeader, that.appColorDarkTintHeader) &&
                Objects.equals(appColorDarkBackground, that.appColorDarkBackground);
    }

    /**
     * Hashing only eventID stays consistent with equals, since objects that equals accepts always
     * share an eventID.
     */
    @Override
    public int hashCode() {
        return Objects.hash(eventID);
    }

    @Override
    public boolean isHighlighted() {
        return highlighted;
    }

    @Override
    public String getAppColorHeader() {
        return appColorHeader;
    }

    @Override
    public String getAppColorTintItemBar() {
        return appColorTintItemBar;
    }

    @Override
    public String getAppColorTintHeader() {
        return appColorTintHeader;
    }

    @Override
    public String getAppColorBackground() {
        return appColorBackground;
    }

    @Override
    public String getAppColorDarkHeader() {
        return appColorDarkHeader;
    }

    @Override
    public String getAppColorDarkTintItemBar() {
        return appColorDarkTintItemBar;
    }

    @Override
    public String getAppColorDarkTintHeader() {
        return appColorDarkTintHeader;
    }

    @Override
    public String getAppColorDarkBackground() {
        return appColorDarkBackground;
    }

    public long getEventID() {
        return eventID;
    }

    public long getParkID() {
        return parkID;
    }

    public String getTitle() {
        return title;
    }

    public String getParkLogo() {
        return parkLogo;
    }

    public String getImg() {
        return img;
    }

    public String getLink() {
        return link;
    }

    public String getParkTitle() {
        return parkTitle;
    }

    public double getParkLng() {
        return parkLng;
    }

    public double getParkLat() {
        return parkLat;
    }

    public TypeContent getType() {
        return type;
    }

    public String getText() {
        return text;
    }
}
