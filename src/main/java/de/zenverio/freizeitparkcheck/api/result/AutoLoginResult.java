package de.zenverio.freizeitparkcheck.api.result;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Credentials for logging the user into the board web page.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AutoLoginResult extends StatusResult {

    /**
     * All three come from one reply and are only read; the class has no setters.
     */
    private String apiKey;
    private String token;
    private long userID;

    public String getApiKey() {
        return apiKey;
    }

    public String getToken() {
        return token;
    }

    public long getUserID() {
        return userID;
    }
}
