/*
 * Extends the status result with account flags for pending email activation and for a ban, parsed
 * from JSON.
 */
package de.zenverio.freizeitparkcheck.api.result;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserStatusResult extends StatusResult {

    private boolean needEmailActivation;
    private String message;
    private boolean banned;

    public boolean isNeedEmailActivation() {
        return needEmailActivation;
    }

    /**
     * Returns the message field declared here in place of the inherited one.
     */
    @Override
    public String getMessage() {
        return message;
    }

    public boolean isBanned() {
        return banned;
    }
}
