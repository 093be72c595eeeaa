package de.zenverio.freizeitparkcheck.api.result;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * Check-in list of a user; the element type is the attraction or park variant.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserStatsResult<T extends UserStatsContent> extends StatusResult {

    /**
     * T selects the attraction or park element type. The list is empty, not null, when the reply
     * has no data.
     */
    private List<T> data = new ArrayList<>();

    public List<T> getData() {
        return data;
    }

    public void setData(List<T> data) {
        this.data = data;
    }
}
