/*
 * Wraps a list of G-force records under a data property. The list starts empty, so an absent
 * property yields an empty list, and the wrapper is Java-serializable.
 */
package de.zenverio.freizeitparkcheck.api.result.gforce;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GForceList implements Serializable {

    private List<GForceContent> data = new ArrayList<>();

    public List<GForceContent> getData() {
        return data;
    }

    public void setData(List<GForceContent> data) {
        this.data = data;
    }
}
