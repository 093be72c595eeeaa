package de.zenverio.freizeitparkcheck.api.result.push;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * One entry of the activity feed. type is a label read by UserActivityType.fromString; objectID
 * and containerID name the object it points at.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserActivityContent implements Serializable {

    /**
     * Kept as the raw label. UserActivityType.fromString turns it into a type, so unknown labels
     * are handled there.
     */
    private String type;
    private long objectID;
    private long containerID;
    private String title;
    private String message;
    /**
     * Unix seconds.
     */
    private long time;
    /**
     * The only field with a setter, so the read state can be changed locally after the reply.
     */
    private boolean unread;

    public String getType() {
        return type;
    }

    public long getObjectID() {
        return objectID;
    }

    public long getContainerID() {
        return containerID;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public long getTime() {
        return time;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }
}
