/*
 * Adds a list of ChatContent on top of MessageResult. The list starts empty, so a reply without a
 * chat key still yields an empty list.
 */
package de.zenverio.freizeitparkcheck.api.result;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ChatResult extends MessageResult {

    private List<ChatContent> chat = new ArrayList<>();

    public List<ChatContent> getChat() {
        return chat;
    }

    public void setChat(List<ChatContent> chat) {
        this.chat = chat;
    }
}
