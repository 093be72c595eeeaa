/*
 * Status response that carries park users under the JSON key "data", which Jackson fills through
 * setData. The list starts empty, so getData returns an empty list when the key is absent.
 */
package de.zenverio.freizeitparkcheck.api.result.park;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import de.zenverio.freizeitparkcheck.api.result.StatusResult;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ParkUserResult extends StatusResult {

    private List<ParkUserContent> data = new ArrayList<>();

    public List<ParkUserContent> getData() {
        return data;
    }

    public void setData(List<ParkUserContent> data) {
        this.data = data;
    }
}
