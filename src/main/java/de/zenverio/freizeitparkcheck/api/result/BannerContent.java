/*
 * One banner's image and URL. Both start as the empty string, so a missing key reads as empty and
 * not null.
 */
package de.zenverio.freizeitparkcheck.api.result;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BannerContent implements Serializable {

    private String image = "";
    private String url = "";

    public String getUrl() {
        return url;
    }

    public String getImage() {
        return image;
    }
}
