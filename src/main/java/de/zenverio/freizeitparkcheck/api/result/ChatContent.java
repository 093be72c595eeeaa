/*
 * One chat entry with an id, text, time in seconds and translation details. It extends
 * UserDataResult and carries that class's fields, but overrides getMessage to return its own text.
 */
package de.zenverio.freizeitparkcheck.api.result;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ChatContent extends UserDataResult {

    private long id;
    private String message;
    private long time;
    private boolean translated;
    private String originalMessage;
    private String originalLanguage;
    /**
     * Client-side only: JSON skips this field, so it always starts true until setShowTranslated
     * changes it.
     */
    @JsonIgnore
    private boolean showTranslated = true;

    public long getId() {
        return id;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public long getTime() {
        return time;
    }

    /**
     * time is in seconds; multiplying by 1000 gives the milliseconds that Date expects.
     */
    public Date getDate() {
        return new Date(this.time * 1000);
    }

    public boolean isTranslated() {
        return translated;
    }

    public String getOriginalMessage() {
        return originalMessage;
    }

    public String getOriginalLanguage() {
        return originalLanguage;
    }

    @JsonIgnore
    public boolean isShowTranslated() {
        return showTranslated;
    }

    @JsonIgnore
    public void setShowTranslated(boolean showTranslated) {
        this.showTranslated = showTranslated;
    }
}
