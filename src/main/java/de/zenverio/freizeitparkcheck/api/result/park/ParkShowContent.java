/*
 * Holds one park show as read from JSON and works out when it next runs. Each ParkShowTime entry
 * in dates pairs days with times. On the first getFutureDates call, computeFutureDates merges
 * these into dateTimes, a map from each day to its sorted times. evaluate then keeps the days not
 * before DateUtil.getDateWithoutTime, in sorted order, and evaluateToday sets the today flag,
 * dropping today's date when nextTime finds no showing left. getDateString reads this state for
 * display, and getDistance caches the distance from the park to the last location GeofencesService
 * recorded.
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

/**
 * Only fields bind, private ones included, so JSON keys map to field names. Getters and setters
 * are not used for binding, and unknown keys are skipped.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY,
        getterVisibility = Visibility.NONE,
        isGetterVisibility = Visibility.NONE,
        setterVisibility = Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ParkShowContent implements Serializable, ParkColorSet {

    /**
     * 300000 ms, which is five minutes. Once the cached distance is older than this, getDistance
     * recomputes it.
     */
    @JsonIgnore
    private static final long UPDATE_CYCLE = 5 * 60 *1000;

    private long showID;
    private long parkID;
    private String title;
    private String parkLogo;
    private String img;
    private String link;
    private String parkTitle;
    private double parkLng;
    private double parkLat;
    private double mapLng;
    private double mapLat;
    private TypeContent type;
    private String text;
    private String publikum;
    /**
     * Running time in minutes. nextTime converts it with duration * 60 * 1000 so that a show that
     * has started stays listed until it ends.
     */
    private int duration;
    private String timezone;
    /**
     * Offset in seconds. nextTime multiplies it by 1000 to shift the current UTC time of day to
     * the park's time of day.
     */
    private int timezoneOffset;
    private boolean highlighted = false;
    /**
     * Sorted days from dateTimes that are not in the past, with the next show day at index 0.
     * evaluate sets it, and getFutureDates sets it to an empty list when dates is null or empty.
     */
    private List<Date> futureDates;

    private String appColorHeader = null;
    private String appColorTintItemBar = null;
    private String appColorTintHeader = null;
    private String appColorBackground = null;
    private String appColorDarkHeader = null;
    private String appColorDarkTintItemBar = null;
    private String appColorDarkTintHeader = null;
    private String appColorDarkBackground = null;

    /**
     * Raw schedule entries. One day may appear in several entries, and their times are merged per
     * day.
     */
    private List<ParkShowTime> dates = new ArrayList<>();
    /**
     * Maps each day to its times in ascending order. computeFutureDates fills it, and getDateTimes
     * returns the live map rather than a copy.
     */
    private Map<Date,List<Date>> dateTimes = new HashMap<>();

    /**
     * Set by evaluateToday. isToday returns it as stored, without triggering the date computation.
     */
    private boolean today = false;

    /**
     * Epoch milliseconds of the last distance computation. The value 0 means none has happened
     * yet.
     */
    @JsonIgnore
    private long distanceLastUpdate = 0;

    public Map<Date, List<Date>> getDateTimes() {
        return dateTimes;
    }

    /**
     * The negative start value marks the distance as not yet computed. It is also what getDistance
     * returns while no location is known.
     */
    @JsonIgnore
    private double distance = -1.0;

    @JsonIgnore
    public String getDiacriticalInsensitiveTitle(){
       // NFD splits accented letters into a base letter plus combining marks, and the regex
       // deletes runs of those marks, so "Ä" becomes "A".
       return Normalizer.normalize(title, Normalizer.Form.NFD).replaceAll("\\p{InCOMBINING_DIACRITICAL_MARKS}+", "");
    }

    @JsonIgnore
    public List<Date> getFutureDates() {

        // With no schedule entries, the list is replaced by a new empty one on every call and
        // computeFutureDates is never reached.
        if(dates == null || dates.size()==0){
            futureDates = new ArrayList<>();
            return futureDates;
        }

       // The merge and evaluation run only on the first call that has entries. Later calls return
       // the cached list.
       computeFutureDates();
        return futureDates;
    }

    @JsonIgnore
    private void evaluateToday(){
        // This runs from evaluate after futureDates has been set, so this getFutureDates call
        // returns the list at once instead of computing it again.
        if(getFutureDates().size() == 0){
            today = false;
        }else{
            Date c = futureDates.get(0);
            Date d = DateUtil.getDateWithoutTime();
            // Today means exact millisecond equality between the first day and
            // DateUtil.getDateWithoutTime.
            today = c.getTime()==d.getTime();

            // nextTime runs with today already set, so it searches today's times. If every showing
            // has ended, today's date is removed and the next day moves to index 0; for example,
            // with today and tomorrow listed and today's last show over, only tomorrow remains.
            if(nextTime()==null){
                getFutureDates().remove(0);
                today = false;
            }
        }
    }

    @JsonIgnore
    public boolean isToday(){
        return today;
    }

    @JsonIgnore
    public String getDateString(Context c){
        if(getFutureDates().size()==0)
            return "";

        Date zero = DateUtil.getDateWithoutTime();
        Date d = futureDates.get(0);

        // For today, the next showing's time is appended to the today text using
        // show_time_date_pattern. The time is null when the last showing ended after the list was
        // built, and then only the today text is returned.
        if(d.getTime() == zero.getTime()){
            SimpleDateFormat format = new SimpleDateFormat(c.getString(R.string.show_time_date_pattern),Locale.getDefault());
            Date t = nextTime();
            if(t==null){
                return c.getString(R.string.event_time_today);
            }else {
                return c.getString(R.string.event_time_today) + " " + format.format(t);
            }
        }else {
            SimpleDateFormat format = new SimpleDateFormat(c.getString(R.string.event_time_date_pattern), Locale.getDefault());
            String str;

            // One remaining day gives the event_time_on text and several give event_time_as_of,
            // each formatted with the first day. For example, three remaining days produce the
            // as-of text with the nearest day.
            if(futureDates.size()==1){
                str = c.getString(R.string.event_time_on);
            }else if(futureDates.size()>=1){
                str = c.getString(R.string.event_time_as_of);
            }else{
                str = "%s";
            }

            return String.format(str,format.format(d));
        }
    }

    @JsonIgnore
    private void evaluate(){

        Date d = DateUtil.getDateWithoutTime();

        futureDates = new ArrayList<>();
        // HashMap keys come in no set order, hence the sort below. Days before
        // DateUtil.getDateWithoutTime are skipped.
        for(Date a : dateTimes.keySet()){

            if(a.before(d))
                continue;

            futureDates.add(a);
        }

        Collections.sort(futureDates);
        // Must run after futureDates is sorted, since evaluateToday and nextTime read index 0.
        evaluateToday();
    }

    @JsonIgnore
    private Date nextTime(){
        if(!today){
            try {
                // When the first date is not today, its earliest listed time is used; no date or
                // no time gives null.
                return dateTimes.get(futureDates.get(0)).get(0);
            }catch (NullPointerException | IndexOutOfBoundsException e){
                return null;
            }
        }else {
            // Milliseconds since UTC midnight plus the park's offset give the park's time of day.
            // For example, 10:00 UTC (36000000) with a timezoneOffset of 7200 gives 43200000,
            // which is 12:00.
            long now = ((new Date().getTime()) % (1000 * 60 * 60 * 24))+(timezoneOffset*1000);

            // The sum wraps into one day either way, e.g. -1800000 becomes 84600000 and
            // 88200000 (00:30 the next day) becomes 1800000.
            if(now < 0)
                now += 1000*60*60*24;
            else if(now >= 1000*60*60*24)
                now -= 1000*60*60*24;

            for(Date t : dateTimes.get(futureDates.get(0))){
                // A showing is skipped only once its start plus duration minutes has passed, so a
                // show still running counts as next. The device zone's offset turns the time
                // parsed in that zone back into its listed time of day, which the park's compares
                // with.
                if((t.getTime()+TimeZone.getDefault().getOffset(t.getTime())+duration*60*1000) < now)
                    continue;

                // The times are sorted, so the first one not yet over is the next showing. For
                // example, with showings at 11:00 and 14:00 and a duration of 30, the 11:00 show
                // is returned at 11:20 and the 14:00 show at 11:40.
                return t;
            }

            // Every showing today has ended.
            return null;
        }
    }

    @JsonIgnore
    private void computeFutureDates() {
        // Without this guard a second run would append each day's times again to the lists already
        // in dateTimes.
        if(futureDates != null)
            return;

        for(ParkShowTime s : dates){
            for(Date day : s.getDatesList()){
                // Times from every entry for the same day are merged. An entry with 14:00 and
                // another with 11:00 on one day give [11:00, 14:00], and a time listed twice stays
                // twice.
                List<Date> times = dateTimes.get(day);
                if(times == null)
                    times = new ArrayList<>();
                times.addAll(s.getTimesList());
                Collections.sort(times);

                dateTimes.put(day,times);
            }
        }

        // evaluate builds futureDates from the merged days and sets today.
        evaluate();

    }

    @JsonIgnore
    public double getDistance(){
        // A zero latitude or longitude counts as no known location. In that case the cached
        // distance is returned, which is -1.0 if it was never computed.
        if(GeofencesService.LAST_LOCATION_LAT !=0 &&
                (GeofencesService.LAST_LOCATION_LON !=0)){
            // For example, if computed at 1000 ms, a call at 250000 ms reuses the value and a call
            // at 302000 ms recomputes it from the park coordinates.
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
     * type and the eight colors. Map coordinates, schedule, text, duration and time zone are left
     * out.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ParkShowContent that = (ParkShowContent) o;
        return showID == that.showID &&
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
     * Hashing only showID stays consistent with equals, since objects that equals accepts always
     * share a showID.
     */
    @Override
    public int hashCode() {
        return Objects.hash(showID);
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

    public long getShowID() {
        return showID;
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

    public double getMapLng() {
        return mapLng;
    }

    public double getMapLat() {
        return mapLat;
    }

    public String getPublikum() {
        return publikum;
    }

    public int getDuration() {
        return duration;
    }

    public String getTimezone() {
        return timezone;
    }

    public int getTimezoneOffset() {
        return timezoneOffset;
    }
}
