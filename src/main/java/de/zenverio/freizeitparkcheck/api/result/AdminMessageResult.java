package de.zenverio.freizeitparkcheck.api.result;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import de.zenverio.freizeitparkcheck.api.single.item.SingleItemList;

import java.util.ArrayList;
import java.util.List;

/**
 * Live news messages; the list starts empty, so a reply without messages yields an empty list.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AdminMessageResult extends StatusResult {

    /**
     * LiveNewsActivity loops over this list and calls isEmpty() on it without a null check. The
     * empty default covers replies with no messages.
     */
    private List<AdminMessage> messages = new ArrayList<>();

    /**
     * The messages getter is marked with SingleItemList.
     */
    @SingleItemList
    public List<AdminMessage> getMessages() {
        return messages;
    }

    public void setMessages(List<AdminMessage> messages) {
        this.messages = messages;
    }
}
