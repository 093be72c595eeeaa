/*
 * Lets subclasses react only to the end of an animation, because start and repeat events are
 * ignored here.
 */
package de.zenverio.freizeitparkcheck.events;

import android.view.animation.Animation;

public abstract class AnimationCompletedListener implements Animation.AnimationListener {
    @Override
    public void onAnimationStart(Animation animation) {}

    @Override
    public void onAnimationRepeat(Animation animation) {}
}
