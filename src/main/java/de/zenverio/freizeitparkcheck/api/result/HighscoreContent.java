/*
 * Holds one highscore row as mapped from JSON: two avatar strings, the user name and id, a
 * counter, a position and a premium flag. Every field is read-only after mapping.
 */
package de.zenverio.freizeitparkcheck.api.result;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HighscoreContent implements Serializable {
    private String avatar;
    private String avatar128;
    private String userName;
    private long counter;
    private long userID;
    private long position;
    private boolean premium;

    public String getAvatar128() {
        return avatar128;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getUserName() {
        return userName;
    }

    public long getCounter() {
        return counter;
    }

    public long getUserID() {
        return userID;
    }

    public long getPosition() {
        return position;
    }

    public boolean isPremium() {
        return premium;
    }
}
