/*
 * Holds one gallery image as mapped from JSON: ids, URLs, uploader, park, rating, position,
 * counters and flags. Most fields are read-only once mapped. Only rating, hasRate, comments,
 * unread and unreadLikes have setters, so only those can be changed on an existing object. The
 * class is Serializable with a fixed serialVersionUID, so instances can be stored or passed
 * through Java serialization.
 */
package de.zenverio.freizeitparkcheck.api.result;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ImageContent implements Serializable {
    private long imageID;
    private String userName;
    private String userAvatarUrl;
    private String title;
    private String url;
    private long parkId;
    private long rating;
    private long uploaded;
    private double lng;
    private double lat;
    private String thumb;
    private String caption;
    /**
     * Pins the JSON key to hasRate, so it stays tied to this field however Jackson derives names
     * from the isHasRate and setHasRate accessors.
     */
    @JsonProperty("hasRate")
    private boolean hasRate;
    /**
     * Defaults to DEFAULT, so an image whose JSON has no group still returns a non-null group
     * unless the JSON sets it to null explicitly.
     */
    private UserDataResult.UserGroup group = UserDataResult.UserGroup.DEFAULT;
    private long userId;
    private String parkLogo;
    private long comments;
    private int unreadLikes;
    private boolean unread;

    private boolean premium;

    /**
     * A fixed serialVersionUID means Java serialization checks this value instead of a hash
     * computed from the class, so adding or removing fields does not by itself break reading older
     * serialized data.
     */
    private static final long serialVersionUID = -8771959594636346718L;

    public long getImageID() {
        return imageID;
    }

    public String getUrl() {
        return url;
    }

    public String getThumb() {
        return thumb;
    }

    public long getUploaded() {
        return uploaded;
    }

    public int getUnreadLikes() {
        return unreadLikes;
    }

    public void setUnreadLikes(int unreadLikes) {
        this.unreadLikes = unreadLikes;
    }

    /**
     * The upload time is in seconds and Date expects milliseconds. For example, an uploaded value
     * of 60 gives a Date 60000 ms after the epoch.
     */
    public Date getTime() {
        return new Date(uploaded * 1000);
    }

    public String getUserName() {
        return userName;
    }

    public String getUserAvatarUrl() {
        return userAvatarUrl;
    }

    public long getParkId() {
        return parkId;
    }

    public long getRating() {
        return rating;
    }

    public void setRating(long rating) {
        this.rating = rating;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public String getCaption() {
        return caption;
    }

    public boolean isHasRate() {
        return hasRate;
    }

    public void setHasRate(boolean hasRate) {
        this.hasRate = hasRate;
    }

    public UserDataResult.UserGroup getGroup() {
        return group;
    }

    public long getUserId() {
        return userId;
    }

    public String getParkLogo() {
        return parkLogo;
    }

    /**
     * Returns the same title field as getTitle. The two names are two views of one value.
     */
    public String getParkTitle() {
        return title;
    }

    public String getTitle() {
        return title;
    }

    public long getComments() {
        return comments;
    }

    public void setComments(long comments) {
        this.comments = comments;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public boolean isPremium() {
        return premium;
    }
}
