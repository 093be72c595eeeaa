/*
 * Status response carrying a list of BannerContent. The list starts empty, so a reply without a
 * banner key gives an empty list instead of null.
 */
package de.zenverio.freizeitparkcheck.api.result;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BannerResult extends StatusResult {

    private List<BannerContent> banner = new ArrayList<>();

    public List<BannerContent> getBanner() {
        return banner;
    }

    public void setBanner(List<BannerContent> banner) {
        this.banner = banner;
    }
}
