/*
 * The base response that most result types extend, with a success flag and a message string. Both
 * are read-only after mapping.
 */
package de.zenverio.freizeitparkcheck.api.result;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class StatusResult implements Serializable {
    /**
     * Stays false when the JSON omits it, so a response without this key reads as unsuccessful.
     */
    private boolean success;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
