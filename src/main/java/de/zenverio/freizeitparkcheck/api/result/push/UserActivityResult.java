/*
 * Wraps the list of user activity messages from JSON. The list has no default value, so
 * getMessages returns null when the key is absent.
 */
package de.zenverio.freizeitparkcheck.api.result.push;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserActivityResult implements Serializable {

    private List<UserActivityContent> messages;

    public List<UserActivityContent> getMessages() {
        return messages;
    }

    public void setMessages(List<UserActivityContent> messages) {
        this.messages = messages;
    }
}
