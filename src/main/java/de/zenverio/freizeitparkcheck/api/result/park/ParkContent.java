/*
 * Models one park as read from JSON: identity, position, links, rating icons, counts, visiting
 * users and the optional color set exposed through ParkColorSet. Equality and hashing use only the
 * id, while natural ordering uses the title, so two parks with the same title compare as 0 yet are
 * not equal. The distance to the last known device location, a static value in GeofencesService,
 * is computed lazily and cached for five minutes.
 */
package de.zenverio.freizeitparkcheck.api.result.park;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.zenverio.freizeitparkcheck.api.result.CountryContent;
import de.zenverio.freizeitparkcheck.api.result.LocationContent;
import de.zenverio.freizeitparkcheck.api.result.TypeContent;
import de.zenverio.freizeitparkcheck.api.result.UserDataResult;
import de.zenverio.freizeitparkcheck.api.result.WeatherContent;
import de.zenverio.freizeitparkcheck.geofencing.GeoFenceUpdateClient;
import de.zenverio.freizeitparkcheck.geofencing.GeofencesService;

import java.io.Serializable;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ParkContent implements Comparable<ParkContent>, Serializable, ParkColorSet {
    @JsonIgnore
    private static final long UPDATE_CYCLE = 5 * 60 * 1000;
    private long id;
    private String title;
    /**
     * Without this annotation, the isOpen() getter would map to the JSON key "open"; it keeps the
     * key as "isOpen".
     */
    @JsonProperty("isOpen")
    private boolean isOpen;
    private String map;
    private double mapLng;
    private double mapLat;
    private boolean enabled;
    private double totalRate;

    private String page;
    private String forum;
    private String facebook;
    private String twitter;
    private String youtube;
    private String instagram;
    private String imgUrl;

    /**
     * The rating image getters read this map under the keys "image", "imageHalf" and "imageFull".
     * It has no default, so it stays null when the JSON omits it.
     */
    private Map<String, String> icons;

    private long userCount;
    private CountryContent country;
    private TypeContent type;
    private String parkText;
    private WeatherContent weather;

    private String linkTitle;
    private String link;
    private boolean checkIn;

    private long attractionCount;
    private long attractionCheckIn;

    private List<LocationContent> location = new ArrayList<>();

    /**
     * The color fields default to false and null, so a park without color data reports no
     * highlight and null color strings.
     */
    private boolean highlighted = false;
    private String appColorHeader = null;
    private String appColorTintItemBar = null;
    private String appColorTintHeader = null;
    private String appColorBackground = null;
    private String appColorDarkHeader = null;
    private String appColorDarkTintItemBar = null;
    private String appColorDarkTintHeader = null;
    private String appColorDarkBackground = null;

    @JsonIgnore
    private long _loaded = System.currentTimeMillis();

    private List<UserDataResult> users = new ArrayList<>();

    /**
     * The JSON key is the Java keyword "for", so the field needs a different name.
     */
    @JsonProperty("for")
    private List<ParkForContent> forPark = new ArrayList<>();

    /**
     * The time of the last distance calculation in epoch ms; 0 together with a distance of -1
     * means none has run yet.
     */
    @JsonIgnore
    private long distanceLastUpdate = 0;
    @JsonIgnore
    private double distance = -1;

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
     * Only the id counts, matching hashCode(), so two copies of the same park are equal in sets
     * and maps.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ParkContent that = (ParkContent) o;
        return id == that.id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    /**
     * Recomputes only when the last latitude and longitude are both nonzero and either no distance
     * is cached or the cached one is older than UPDATE_CYCLE. E.g. after a calculation at time t,
     * a call at t + 200,000 ms returns the cache, while one at t + 300,001 ms recomputes and
     * resets the timestamp. With no location yet, it returns -1.
     */
    @JsonIgnore
    public double getDistance() {
        if (GeofencesService.LAST_LOCATION_LAT != 0 && GeofencesService.LAST_LOCATION_LON != 0 &&
                (distance < 0 || System.currentTimeMillis() - distanceLastUpdate > UPDATE_CYCLE)) {
            distance = GeoFenceUpdateClient.distFrom(getMapLat(), getMapLng(), GeofencesService.LAST_LOCATION_LAT, GeofencesService.LAST_LOCATION_LON);
            distanceLastUpdate = System.currentTimeMillis();
        }
        return distance;
    }

    @JsonIgnore
    public long getLoaded() {
        return _loaded;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * NFD splits each accented letter into a base letter plus a combining mark, and the regex
     * strips the marks, so "Château" becomes "Chateau". The title must be non-null.
     */
    public String getDiacriticalInsensitiveTitle() {
        return Normalizer.normalize(title, Normalizer.Form.NFD).replaceAll("\\p{InCOMBINING_DIACRITICAL_MARKS}+", "");
    }

    public boolean isOpen() {
        return isOpen;
    }

    public String getMap() {
        return map;
    }

    public double getMapLng() {
        return mapLng;
    }

    public double getMapLat() {
        return mapLat;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public double getTotalRate() {
        return totalRate;
    }

    public String getPage() {
        return page;
    }

    public String getForum() {
        return forum;
    }

    public String getFacebook() {
        return facebook;
    }

    public String getTwitter() {
        return twitter;
    }

    public String getYoutube() {
        return youtube;
    }

    public String getInstagram() {
        return instagram;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public Map<String, String> getIcons() {
        return icons;
    }

    public List<ParkForContent> getForPark() {
        return forPark;
    }

    /**
     * Reads the "image" entry of icons, so icons must be non-null, and a missing key yields null.
     * The Half and Full variants work the same way.
     */
    public String getRatingImage() {
        return getIcons().get("image");
    }

    public String getRatingImageHalf() {
        return getIcons().get("imageHalf");
    }

    public String getRatingImageFull() {
        return getIcons().get("imageFull");
    }

    public long getUserCount() {
        return userCount;
    }

    public CountryContent getCountry() {
        return country;
    }

    public TypeContent getType() {
        return type;
    }

    public String getParkText() {
        return parkText;
    }

    public WeatherContent getWeather() {
        return weather;
    }

    public List<UserDataResult> getUsers() {
        return users;
    }

    /**
     * Orders by title with String.compareTo, which is case-sensitive and compares UTF-16 code
     * units; both titles must be non-null.
     */
    @Override
    public int compareTo(ParkContent parkContent) {
        return title.compareTo(parkContent.getTitle());
    }

    public String getLinkTitle() {
        return linkTitle;
    }

    public String getLink() {
        return link;
    }

    public boolean isCheckIn() {
        return checkIn;
    }

    public void setCheckIn(boolean checkIn) {
        this.checkIn = checkIn;
    }

    public long getAttractionCount() {
        return attractionCount;
    }

    public long getAttractionCheckIn() {
        return attractionCheckIn;
    }

    public List<LocationContent> getLocation() {
        return location;
    }

    public void setLocation(List<LocationContent> location) {
        this.location = location;
    }
}
