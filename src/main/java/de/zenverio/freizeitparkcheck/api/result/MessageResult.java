/*
 * A status response that adds one extra string, named field, to the success flag and message.
 */
package de.zenverio.freizeitparkcheck.api.result;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MessageResult extends StatusResult {
    private String field;

    public String getField() {
        return field;
    }
}
