/*
 * One rating entry, extending ObjectContent, with a count, the user's rate and two image strings,
 * one full and one half. Unknown JSON keys are dropped, and the values are exposed only through
 * getters.
 */
package de.zenverio.freizeitparkcheck.api.result.rating;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import de.zenverio.freizeitparkcheck.api.result.ObjectContent;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RatingContent extends ObjectContent {

    private double count;
    private String imageFull;
    private String imageHalf;
    private double userRate;

    public double getCount() {
        return count;
    }

    public String getImageFull() {
        return imageFull;
    }

    public double getUserRate() {
        return userRate;
    }

    public String getImageHalf() {
        return imageHalf;
    }

}
