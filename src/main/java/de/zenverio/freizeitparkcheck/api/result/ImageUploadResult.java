package de.zenverio.freizeitparkcheck.api.result;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A status response for an image upload, carrying the stored image id and its full, thumbnail and
 * mobile URL strings.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ImageUploadResult extends StatusResult {
    private String url;
    private long imageID;
    private String thumbnail;
    private String mobile;

    public String getUrl() {
        return url;
    }

    public long getImageID() {
        return imageID;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getMobile() {
        return mobile;
    }
}
