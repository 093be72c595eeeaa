package de.zenverio.freizeitparkcheck.api.message;

import java.io.Serializable;

/**
 * Request body for the server-side check of a purchase: product id and purchase token.
 */
public class PremiumMessage implements Serializable {

    /**
     * Both values can only be set through the constructor and are stored as passed in.
     */
    private String sku;
    private String token;

    public PremiumMessage(String sku, String token) {
        this.sku = sku;
        this.token = token;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }
}
