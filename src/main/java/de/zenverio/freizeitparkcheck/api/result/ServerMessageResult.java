/*
 * Wraps a list of server event messages. It does not extend StatusResult, so it carries no success
 * flag or message.
 */
package de.zenverio.freizeitparkcheck.api.result;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerMessageResult implements Serializable {
    /**
     * Starts empty, so a response lacking the messages key yields no messages.
     */
    private List<ServerMessageContent> messages = new ArrayList<>();

    public List<ServerMessageContent> getMessages() {
        return messages;
    }

    public void setMessages(List<ServerMessageContent> messages) {
        this.messages = messages;
    }
}
