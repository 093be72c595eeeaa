package de.zenverio.freizeitparkcheck.api.result;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A status response that carries a single token string next to the success flag and message.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ImageUploadTokenResult extends StatusResult {
    private String token;

    public String getToken() {
        return token;
    }
}
