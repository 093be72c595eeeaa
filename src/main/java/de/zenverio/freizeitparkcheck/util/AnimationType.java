package de.zenverio.freizeitparkcheck.util;

/**
 * A type of animation (e.g. for {@link
 * AnimationUtil#animateObjects(List, AnimationType, Context)}.
 */
public enum AnimationType {
    /**
     * Makes an object visible. If an object becomes visible,
     * an animation is started.
     */
    SHOW,

    /**
     * Hides an object (if it was visible). If an object becomes hidden,
     * an animation is started.
     */
    HIDE
}
