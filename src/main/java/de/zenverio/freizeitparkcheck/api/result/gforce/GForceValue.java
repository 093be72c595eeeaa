/*
 * One sample of a G-force recording: its index in the series and its total, vertical and lateral
 * values, filled from JSON and Java-serializable.
 */
package de.zenverio.freizeitparkcheck.api.result.gforce;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GForceValue implements Serializable {

    private int idx;
    private double total;
    private double vertical;
    private double lateral;

    public int getIdx() {
        return idx;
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
