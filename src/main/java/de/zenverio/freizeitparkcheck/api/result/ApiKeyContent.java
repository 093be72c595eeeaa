/*
 * Registration response with an API key, a security token, a message and an email-activation flag.
 * Unknown JSON keys are ignored.
 */
package de.zenverio.freizeitparkcheck.api.result;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ApiKeyContent extends MessageResult {

    private String apiKey;
    private String securityToken;
    private String message;
    private boolean needEmailActivation;

    public String getApiKey() {
        return apiKey;
    }

    public String getSecurityToken() {
        return securityToken;
    }

    /**
     * Returns this class's own message field, not the value that MessageResult keeps for
     * getMessage.
     */
    @Override
    public String getMessage() {
        return message;
    }

    public boolean isNeedEmailActivation() {
        return needEmailActivation;
    }
}
