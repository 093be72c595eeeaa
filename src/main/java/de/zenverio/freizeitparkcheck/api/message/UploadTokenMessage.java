package de.zenverio.freizeitparkcheck.api.message;

import java.io.Serializable;

/**
 * Request body that asks for an upload token before the image bytes are sent; hash is the SHA-1 of
 * those bytes (ImageUtil.hashImage).
 */
public class UploadTokenMessage implements Serializable {

    /**
     * Must come from exactly the bytes that are uploaded afterwards.
     */
    private String hash;

    public UploadTokenMessage(String hash) {
        this.hash = hash;
    }

    public String getHash() {
        return hash;
    }
}
