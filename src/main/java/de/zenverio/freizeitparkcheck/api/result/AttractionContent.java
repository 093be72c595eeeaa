/*
 * Holds one attraction as parsed from JSON: ids, park, waiting time, images, rating flags, type,
 * coordinates and optional colors exposed through ParkColorSet. Unknown JSON keys are ignored, and
 * several fields are bound to JSON keys with other names. Equality and hashing use only the id,
 * while compareTo orders by waiting time, then park, then title. Sorted collections and hash-based
 * collections therefore judge sameness differently. The creation time is kept in _loaded and never
 * goes to or comes from JSON.
 */
package de.zenverio.freizeitparkcheck.api.result;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.zenverio.freizeitparkcheck.api.result.park.ParkColorSet;

import java.io.Serializable;
import java.text.Normalizer;
import java.util.Date;
import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AttractionContent implements Serializable, Comparable<AttractionContent>, ParkColorSet {
    /**
     * Pins the serialization identity, so adding or changing fields does not by itself make
     * earlier serialized instances unreadable.
     */
    private static final long serialVersionUID = -5804502159690179422L;

    /**
     * The ParkColorSet getters return the color fields as they are; when the JSON leaves them out
     * they stay null, and highlighted stays false.
     */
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

    /**
     * Kept out of JSON. Returns the wall-clock milliseconds at which this object was constructed,
     * including construction during deserialization.
     */
    @JsonIgnore
    public long getLoaded() {
        return _loaded;
    }

    private long id;
    private String title;
    private String park;
    private long parkID;
    private long waitingTime;
    private long waitingTimeUserID;
    private long time;
    private String username;
    private String avatar;
    private String avatar128;
    /**
     * The JSON key imgUrl fills parkImage.
     */
    @JsonProperty("imgUrl")
    private String parkImage;
    private String image;
    /**
     * Bound explicitly to the JSON key isRate.
     */
    @JsonProperty("isRate")
    private boolean isRate;
    private double totalRate;
    private boolean hasRate;
    private String message;
    private String attractionType;
    private String attractionPublikum;
    private double lng;
    private double lat;
    private boolean checkIn;
    private boolean premium;
    /**
     * The keys typeNoWaitingTime, closedStartTime and closedEndTime fill noWaitingTime,
     * noWaitingTimeBegin and noWaitingTimeEnd.
     */
    @JsonProperty("typeNoWaitingTime")
    private int noWaitingTime;
    @JsonProperty("closedStartTime")
    private long noWaitingTimeBegin;
    @JsonProperty("closedEndTime")
    private long noWaitingTimeEnd;

    private boolean highlighted = false;
    private String appColorHeader = null;
    private String appColorTintItemBar = null;
    private String appColorTintHeader = null;
    private String appColorBackground = null;
    private String appColorDarkHeader = null;
    private String appColorDarkTintItemBar = null;
    private String appColorDarkTintHeader = null;
    private String appColorDarkBackground = null;

    /**
     * Set once, from System.currentTimeMillis, when the instance is created.
     */
    @JsonIgnore
    private long _loaded = System.currentTimeMillis();

    /**
     * Identity is the id alone: two objects with the same id are equal whatever their title,
     * waiting time or colors, and hashCode hashes only that field.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AttractionContent that = (AttractionContent) o;
        return id == that.id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    public int getNoWaitingTime() {
        return noWaitingTime;
    }

    public void setNoWaitingTime(int noWaitingTime) {
        this.noWaitingTime = noWaitingTime;
    }

    public long getNoWaitingTimeBegin() {
        return noWaitingTimeBegin;
    }

    public void setNoWaitingTimeBegin(long noWaitingTimeBegin) {
        this.noWaitingTimeBegin = noWaitingTimeBegin;
    }

    public long getNoWaitingTimeEnd() {
        return noWaitingTimeEnd;
    }

    public void setNoWaitingTimeEnd(long noWaitingTimeEnd) {
        this.noWaitingTimeEnd = noWaitingTimeEnd;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Lowercases the title using the default locale, splits accented letters with NFD and strips
     * the combining marks, so "Éclair" becomes "eclair". The title must be non-null.
     */
    public String getDiacriticalInsensitiveTitle() {
        return Normalizer.normalize(title.toString().toLowerCase(), Normalizer.Form.NFD).replaceAll("\\p{InCOMBINING_DIACRITICAL_MARKS}+", "");
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPark() {
        return park;
    }

    public void setPark(String park) {
        this.park = park;
    }

    public long getParkID() {
        return parkID;
    }

    public void setParkID(long parkID) {
        this.parkID = parkID;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getWaitingTime() {
        return waitingTime;
    }

    public void setWaitingTime(long waitingTime) {
        this.waitingTime = waitingTime;
    }

    public long getWaitingTimeUserID() {
        return waitingTimeUserID;
    }

    public void setWaitingTimeUserID(long waitingTimeUserID) {
        this.waitingTimeUserID = waitingTimeUserID;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    /**
     * time holds seconds, and multiplying by 1000 gives the milliseconds Date expects, so 90
     * becomes 90000 ms.
     */
    public Date getDate() {
        return new Date(this.time * 1000);
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getAvatar128() {
        return avatar128;
    }

    public void setAvatar128(String avatar128) {
        this.avatar128 = avatar128;
    }

    public String getParkImage() {
        return parkImage;
    }

    public void setParkImage(String parkImage) {
        this.parkImage = parkImage;
    }

    public boolean isRate() {
        return isRate;
    }

    public void setRate(boolean rate) {
        isRate = rate;
    }

    public double getTotalRate() {
        return totalRate;
    }

    public void setTotalRate(double totalRate) {
        this.totalRate = totalRate;
    }

    public boolean isHasRate() {
        return hasRate;
    }

    public void setHasRate(boolean hasRate) {
        this.hasRate = hasRate;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getAttractionType() {
        return attractionType;
    }

    public void setAttractionType(String attractionType) {
        this.attractionType = attractionType;
    }

    public String getAttractionPublikum() {
        return attractionPublikum;
    }

    public void setAttractionPublikum(String attractionPublikum) {
        this.attractionPublikum = attractionPublikum;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public boolean isCheckIn() {
        return checkIn;
    }

    public void setCheckIn(boolean checkIn) {
        this.checkIn = checkIn;
    }

    public boolean isPremium() {
        return premium;
    }

    /**
     * Orders by waiting time from largest to smallest, except that -60 sorts ahead of all other
     * values. Equal waiting times fall back to park and then title, so both must be non-null.
     */
    @Override
    public int compareTo(AttractionContent right) {
        long leftWaitingTime = getWaitingTime();
        long rightWaitingTime = right.getWaitingTime();

        // Ties, including both sides at -60, are broken by park and then title. Two entries with
        // different ids but the same wait, park and title compare as 0 even though equals reports
        // them as different.
        if (leftWaitingTime == rightWaitingTime) {
            int parkCompare = getPark().compareTo(right.getPark());
            if (parkCompare == 0) {
                return getTitle().compareTo(right.getTitle());
            }
            return parkCompare;
        }

        // A left value of -60 sorts first, so -60 against 30 returns -1.
        if (leftWaitingTime == -60) {
            return -1;
        }
        if (rightWaitingTime == -60) {
            return 1;
        }
        // The larger wait comes first: 30 against 10 returns -1, and 10 against 30 returns 1.
        return (leftWaitingTime > rightWaitingTime) ? -1 : 1;
    }
}
