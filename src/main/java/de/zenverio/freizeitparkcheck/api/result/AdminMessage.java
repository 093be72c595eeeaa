/*
 * Carries one news message as read from JSON: id, title, text and send time. Unknown keys are
 * skipped, and being Serializable lets it travel whole inside an Intent.
 */
package de.zenverio.freizeitparkcheck.api.result;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * One live news message; it travels as the "NEWS" extra.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AdminMessage implements Serializable {

    /**
     * LiveNewsDetailActivity sends this id back to the server to mark the message read.
     */
    private long id;
    private String title;
    private String message;
    /**
     * Unix seconds.
     */
    private long time;

    public long getId() {
        return id;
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
}
