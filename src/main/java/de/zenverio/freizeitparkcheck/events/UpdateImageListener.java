/*
 * Callback that reports whether a check found a new update or found none.
 */
package de.zenverio.freizeitparkcheck.events;

public interface UpdateImageListener {
    void onNewUpdate();
    void onNoUpdate();
}
