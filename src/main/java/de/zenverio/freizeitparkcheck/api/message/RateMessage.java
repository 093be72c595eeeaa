/*
 * Wraps a list of RateContentMessage entries. The no-argument constructor starts with an empty
 * list.
 */
package de.zenverio.freizeitparkcheck.api.message;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RateMessage implements Serializable {

    private List<RateContentMessage> rate = new ArrayList<>();

    public RateMessage() {
        super();
    }

    public RateMessage(List<RateContentMessage> rate) {
        this.rate = rate;
    }

    /**
     * Returns the live list, so adding entries to it changes this message.
     */
    public List<RateContentMessage> getRate() {
        return rate;
    }
}
