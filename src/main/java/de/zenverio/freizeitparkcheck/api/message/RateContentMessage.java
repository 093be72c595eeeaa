/*
 * One rating entry with a category ID and a numeric rate. The field initializers of 0 are always
 * overwritten, because the only constructor sets both fields.
 */
package de.zenverio.freizeitparkcheck.api.message;

import java.io.Serializable;

public class RateContentMessage implements Serializable {
    private long categoryID = 0;
    private double rate = 0;

    public RateContentMessage(long categoryID, double rate) {
        this.categoryID = categoryID;
        this.rate = rate;
    }

    public long getCategoryID() {
        return categoryID;
    }

    public void setCategoryID(long categoryID) {
        this.categoryID = categoryID;
    }

    public double getRate() {
        return rate;
    }

    public void setRate(double rate) {
        this.rate = rate;
    }
}
