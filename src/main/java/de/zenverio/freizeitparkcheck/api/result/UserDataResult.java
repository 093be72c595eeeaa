/*
 * Holds a user's profile as read from JSON: counters, premium state, group and gender, with
 * unknown JSON properties skipped. Timestamps arrive in seconds and become Date objects on read.
 * The group picks a border color resource through a static lookup, which the instance method
 * reuses.
 */
package de.zenverio.freizeitparkcheck.api.result;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.zenverio.freizeitparkcheck.R;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserDataResult extends UserAvatarResult {

    private long userID;
    private String username;
    private long ratings;
    private long forces;
    private long points;
    private long lastActivityTime;
    private long parkCheckIns;
    private long attractionCheckIns;
    private long premiumExpire;
    private boolean premium;
    private long coins;
    /**
     * Stays DEFAULT when the JSON carries no group, so the color lookup and getLabel() still have
     * a value.
     */
    private UserGroup group = UserGroup.DEFAULT;
    private Gender gender;
    private boolean trialAvailable;


    /**
     * TEAM and INSIDER get their own color resources; every other group, DEFAULT included, falls
     * back to the platform white.
     */
    public static int getColorForGroup(UserGroup group) {
        switch (group) {
            case TEAM:
                return R.color.teamBorder;
            case INSIDER:
                return R.color.insiderBorder;
            default:
                return android.R.color.white;
        }
    }

    public long getForces() {
        return forces;
    }

    public String getUsername() {
        return username;
    }

    public boolean isTrialAvailable() {
        return trialAvailable;
    }

    public long getUserID() {
        return userID;
    }

    public long getPoints() {
        return points;
    }

    public long getRatings() {
        return ratings;
    }

    public long getLastActivityTime() {
        return lastActivityTime;
    }

    public UserGroup getGroup() {
        return group;
    }

    public int getColorForGroup(){
        return getColorForGroup(group);
    }

    /**
     * The stored value is in seconds, and multiplying by 1000 gives the milliseconds Date expects,
     * e.g. 1000 becomes 1,000,000 ms.
     */
    public Date getLastActivity() {
        return new Date(lastActivityTime * 1000);
    }

    public long getParkCheckIns() {
        return parkCheckIns;
    }

    public long getAttractionCheckIns() {
        return attractionCheckIns;
    }

    public boolean isPremium() {
        return premium;
    }

    public Date getPremiumExpire() {
        return new Date(premiumExpire * 1000);
    }

    /**
     * -1 marks a lifetime premium, and getPremiumExpire() then yields a Date one second before the
     * epoch.
     */
    public boolean isLifetime(){
        return premiumExpire == -1;
    }

    public long getCoins() {
        return coins;
    }

    public Gender getGender() {
        return gender;
    }

    public void setCoins(long coins) {
        this.coins = coins;
    }

    /**
     * The annotations map the JSON values "0", "1" and "2" to NONE, MALE and FEMALE.
     */
    public enum Gender {
        @JsonProperty("0")
        NONE,
        @JsonProperty("1")
        MALE,
        @JsonProperty("2")
        FEMALE
    }


    public enum UserGroup {
        DEFAULT(R.string.standard),
        INSIDER(R.string.insider),
        TEAM(R.string.team);

        private int label;

        UserGroup(int label) {
            this.label = label;
        }

        public int getLabel() {
            return label;
        }
    }

}
