/*
 * Callback that receives a load's success flag and its bitmap, which may be null.
 */
package de.zenverio.freizeitparkcheck.util.cache;

import android.graphics.Bitmap;

public interface ImageReadyListener {
    void onImageReady(boolean success, Bitmap bitmap);
}
