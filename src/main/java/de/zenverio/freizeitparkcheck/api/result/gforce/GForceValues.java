/*
 * A G-force record together with its sample series. The data list starts empty and holds
 * GForceValue entries in the order the JSON lists them.
 */
package de.zenverio.freizeitparkcheck.api.result.gforce;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GForceValues extends GForceContent {

    private List<GForceValue> data = new ArrayList<>();

    public List<GForceValue> getData() {
        return data;
    }

    public void setData(List<GForceValue> data) {
        this.data = data;
    }
}
