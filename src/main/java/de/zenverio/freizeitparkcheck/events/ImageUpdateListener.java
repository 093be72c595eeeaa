/*
 * Callback that receives the loaded ImageContent list on success, or a Throwable on failure.
 */
package de.zenverio.freizeitparkcheck.events;

import de.zenverio.freizeitparkcheck.api.result.ImageContent;

import java.util.List;

public interface ImageUpdateListener {
    void onComplete(List<ImageContent> images);
    void onError(Throwable throwable);
}
