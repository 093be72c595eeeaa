package de.zenverio.freizeitparkcheck.util.cache;

import android.graphics.Bitmap;

/**
 * A bitmap in the memory cache with the time of its last use, by which the oldest is evicted.
 */
class CacheEntry {

    private final Bitmap data;
    /**
     * Not final, so a later use can refresh it; the bitmap itself never changes.
     */
    private long timestamp;

    CacheEntry(Bitmap data, long timestamp) {
        this.data = data;
        this.timestamp = timestamp;
    }

    Bitmap getData() {
        return data;
    }

    long getTimestamp() {
        return timestamp;
    }

    void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
