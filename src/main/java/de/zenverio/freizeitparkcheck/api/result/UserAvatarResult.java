/*
 * A message result that also returns two avatar strings, avatar and avatar128, alongside success,
 * message and field.
 */
package de.zenverio.freizeitparkcheck.api.result;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserAvatarResult extends MessageResult {
    private String avatar;
    private String avatar128;

    public String getAvatar128() {
        return avatar128;
    }

    public String getAvatar() {
        return avatar;
    }
}
