/*
 * Park detail response that adds to the park data of ParkContent a success flag and message,
 * rating flags and ratings, opening times, prices, images and a show count. Unknown JSON keys are
 * skipped. Every list starts empty and the show count starts at 0, so a missing key leaves an
 * empty value rather than null.
 */
package de.zenverio.freizeitparkcheck.api.result.park;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.zenverio.freizeitparkcheck.api.result.ImageContent;
import de.zenverio.freizeitparkcheck.api.result.TimeOpenContent;
import de.zenverio.freizeitparkcheck.api.result.rating.RatingContent;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ParkResult extends ParkContent {

    private boolean success;

    private String message;

    /**
     * The explicit names fix the JSON keys as "isRate" and "hasRate".
     */
    @JsonProperty("isRate")
    private boolean isRate;
    @JsonProperty("hasRate")
    private boolean hasRate;

    private List<RatingContent> rating = new ArrayList<>();

    private List<TimeOpenContent> timeOpen = new ArrayList<>();
    private List<PriceContent> price = new ArrayList<>();

    private List<ImageContent> images = new ArrayList<>();
    /**
     * Stays 0 when the response has no shows value.
     */
    private int shows = 0;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public boolean isRate() {
        return isRate;
    }

    public boolean isHasRate() {
        return hasRate;
    }

    public List<RatingContent> getRating() {
        return rating;
    }

    public void setRating(List<RatingContent> rating) {
        this.rating = rating;
    }

    /**
     * Getters hand out the stored list itself and setters replace the whole list, so changes made
     * through a returned list show up here.
     */
    public List<TimeOpenContent> getTimeOpen() {
        return timeOpen;
    }

    public void setTimeOpen(List<TimeOpenContent> timeOpen) {
        this.timeOpen = timeOpen;
    }

    public List<PriceContent> getPrice() {
        return price;
    }

    public void setPrice(List<PriceContent> price) {
        this.price = price;
    }

    public List<ImageContent> getImages() {
        return images;
    }

    public void setImages(List<ImageContent> images) {
        this.images = images;
    }

    public int getShows() {
        return shows;
    }

    public void setShows(int shows) {
        this.shows = shows;
    }
}
