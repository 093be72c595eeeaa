/*
 * Describes a user linked to a park as read from JSON: ID, name, avatar URL, premium flag, group
 * and a time value. Unknown keys are dropped, and group stays DEFAULT when the JSON gives none.
 */
package de.zenverio.freizeitparkcheck.api.result.park;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import de.zenverio.freizeitparkcheck.api.result.UserDataResult;

import java.io.Serializable;
import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ParkUserContent implements Serializable {

    private long userID;
    private long time;
    private String userName;
    private String userAvatarUrl;
    private boolean premium;
    private UserDataResult.UserGroup group = UserDataResult.UserGroup.DEFAULT;

    public String getUserName() {
        return userName;
    }

    public String getUserAvatarUrl() {
        return userAvatarUrl;
    }

    public long getUserID() {
        return userID;
    }

    public long getTime() {
        return time;
    }

    public boolean isPremium() {
        return premium;
    }

    /**
     * Treats time as seconds since the epoch, so a time of 1000 gives a Date 1,000,000 ms after
     * the epoch.
     */
    public Date getDate() {
        return new Date(time * 1000L);
    }

    public UserDataResult.UserGroup getGroup() {
        return group;
    }

}
