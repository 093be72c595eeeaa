/*
 * Lets subclasses implement only onComplete, because any error passed to onError is discarded.
 */
package de.zenverio.freizeitparkcheck.events;

public abstract class OnlyCompleteListener implements CompleteListener {

    @Override
    public void onError(Throwable throwable) {

    }
}
