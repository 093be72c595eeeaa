/*
 * One sample with an index and total, vertical and lateral values. The fields are set only by the
 * full constructor, because the class has getters but no setters.
 */
package de.zenverio.freizeitparkcheck.api.message;

import java.io.Serializable;

public class GForceValueMessage implements Serializable {
    private int index;
    private double total;
    private double vertical;
    private double lateral;


    public GForceValueMessage(int index, double total, double vertical, double lateral) {
        this.index = index;
        this.total = total;
        this.vertical = vertical;
        this.lateral = lateral;
    }

    /**
     * Leaves all four fields at 0; since there are no setters, such an instance keeps those zeros.
     */
    public GForceValueMessage() {
        super();

    }

    public int getIndex() {
        return index;
    }

    public double getTotal() {
        return total;
    }

    public double getVertical() {
        return vertical;
    }

    public double getLateral() {
        return lateral;
    }
}
