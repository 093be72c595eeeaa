/*
 * A status result carrying a single flyer under its data property; unknown JSON properties are
 * ignored.
 */
package de.zenverio.freizeitparkcheck.api.result.flyer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import de.zenverio.freizeitparkcheck.api.result.StatusResult;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FlyerResult extends StatusResult {

    private FlyerContent data;

    public FlyerContent getData() {
        return data;
    }

    public void setData(FlyerContent data) {
        this.data = data;
    }
}
