/*
 * Describes one flyer read from JSON: id, title, image, target URL and whether the user has
 * already seen it. Fields are read-only after parsing, and unknown JSON keys are skipped.
 */
package de.zenverio.freizeitparkcheck.api.result.flyer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * One flyer; it travels as the "FLYER" extra, so it is Serializable only.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FlyerContent implements Serializable {

    private long id;
    private String title;
    private String image;
    private String url;
    private boolean seen;

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public String getUrl() {
        return url;
    }

    public boolean isSeen() {
        return seen;
    }
}
