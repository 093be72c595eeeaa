/*
 * Holds one community link with its title, text, URL and image id, all set by the constructor and
 * readable through getters. Apart from the constructor, only a call to setOwnForum changes the
 * object.
 */
package de.zenverio.freizeitparkcheck.api.result;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CommunityContent implements Serializable {
    private String title;
    private String comment;
    private String url;
    /**
     * Starts false. Only setOwnForum changes it, and there is no way to clear it again.
     */
    private boolean isOwnForum = false;

    private int imageID;

    public String getTitle() {
        return title;
    }

    public String getComment() {
        return comment;
    }

    public int getImageID() {
        return imageID;
    }

    public String getUrl() {
        return url;
    }

    public boolean isOwnForum() {
        return isOwnForum;
    }

    public void setOwnForum() {
        isOwnForum = true;
    }

    /**
     * This is the only way to set these four fields, because the class has no setters for them.
     */
    public CommunityContent(String title, String comment, String url, int imageID) {
        this.title = title;
        this.comment = comment;
        this.url = url;
        this.imageID = imageID;
    }
}
