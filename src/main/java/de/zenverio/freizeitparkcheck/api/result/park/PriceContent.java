/*
 * Price entry read from JSON, holding a price, a condition text, and prices after and before. All
 * four are kept as strings exactly as given, so no numeric parsing happens here. Unknown keys are
 * dropped.
 */
package de.zenverio.freizeitparkcheck.api.result.park;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PriceContent implements Serializable {

    private String price;
    private String conditionText;
    private String priceAfter;
    private String priceBefore;

    public String getPrice() {
        return price;
    }

    public String getConditionText() {
        return conditionText;
    }

    public String getPriceAfter() {
        return priceAfter;
    }

    public String getPriceBefore() {
        return priceBefore;
    }

}
