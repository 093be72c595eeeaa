/*
 * Wraps a status reply whose data list holds purchasable product ids as strings; the list starts
 * empty and setData replaces it with whatever is given.
 */
package de.zenverio.freizeitparkcheck.api.result;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * The product ids (SKUs) that can be bought.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PremiumResult extends StatusResult {

    private List<String> data = new ArrayList<>();

    public List<String> getData() {
        return data;
    }

    public void setData(List<String> data) {
        this.data = data;
    }
}
