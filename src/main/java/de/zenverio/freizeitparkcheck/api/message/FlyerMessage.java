package de.zenverio.freizeitparkcheck.api.message;

import java.io.Serializable;

/**
 * Request body that marks a flyer as seen.
 */
public class FlyerMessage implements Serializable {

    /**
     * Set once in the constructor; the class has no setter.
     */
    private long flyerID;

    public FlyerMessage(long flyerID) {
        this.flyerID = flyerID;
    }

    public long getFlyerID() {
        return flyerID;
    }
}
