package de.zenverio.freizeitparkcheck.api.result;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Shared base of the small id/title/image objects (type, country, weather, suitability, rating
 * category); unknown JSON keys are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ObjectContent implements Serializable {

    private long id;
    private String title;
    /**
     * title and img stay null when missing, so subclass users must handle null.
     */
    private String img;

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getImg() {
        return img;
    }
}
