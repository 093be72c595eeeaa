/*
 * Callback for an operation that either finishes with no result or fails with a Throwable.
 */
package de.zenverio.freizeitparkcheck.events;

public interface CompleteListener {
    void onComplete();
    void onError(Throwable throwable);
}
