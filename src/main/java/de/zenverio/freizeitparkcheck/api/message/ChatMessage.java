package de.zenverio.freizeitparkcheck.api.message;

import java.io.Serializable;

/**
 * Request body of a new chat line.
 */
public class ChatMessage implements Serializable {

    /**
     * Text of the chat line as passed in; nothing here checks length or emptiness.
     */
    private String message;

    public ChatMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
