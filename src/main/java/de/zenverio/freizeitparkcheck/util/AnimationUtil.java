package de.zenverio.freizeitparkcheck.util;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.events.AnimationCompletedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A helper class to animate views with a fade in / fade out animation.
 *
 * This class looks only for the visibility attribute to allow multiple
 * animations at the same time for different objects (e.g. a hiding animation
 * for object 1 and a show animation for object 2).
 */

public class AnimationUtil {
    /**
     * Applies an animation to multiple objects. An animation will only start
     * for visible or hidden objects, depending on the animation type.
     * @param element the list of objects to animate
     * @param type the animation type for the animation (show / hide)
     * @param context the context in which the animations need to be done
     */
    public static void animateObjects(List<View> element, AnimationType type, Context context) {
        // Delegates with no listener and duration 0, so the durations defined in the fade_in and
        // fade_out resources stay in effect.
        animateObjects(element, type, null, context);
    }

    /**
     * Applies an animation to a single object. An animation will only start
     * for an visible or hidden object, depending on the animation type.
     * @param element the object to animate
     * @param type the animation type for the animation (show / hide)
     * @param context the context in which the animations need to be done
     */
    public static void animateObject(View element, AnimationType type, Context context) {
        // The anonymous ArrayList subclass wraps the single view so that all overloads share the
        // one loop in the five-argument animateObjects.
        animateObjects(new ArrayList<View>(){{add(element);}}, type, null, context);
    }

    /**
     * Applies an animation to a single object. An animation will only start
     * for an visible or hidden object, depending on the animation type.
     * @param element the object to animate
     * @param type the animation type for the animation (show / hide)
     * @param listener an {@link AnimationCompletedListener} to
     *                 be invoked if the animation is finished
     * @param context the context in which the animations need to be done
     */
    public static void animateObject(final View element, AnimationType type,
                                     AnimationCompletedListener listener, Context context) {
        animateObjects(new ArrayList<View>(){{add(element);}}, type, listener, context);
    }

    /**
     * Applies an animation to a single object. An animation will only start
     * for an visible or hidden object, depending on the animation type.
     * @param element the object to animate
     * @param type the animation type for the animation (show / hide)
     * @param context the context in which the animations need to be done
     * @param duration the time in ms in which the animation should finish
     */
    public static void animateObject(final View element, AnimationType type,
                                     Context context, long duration) {
        animateObjects(new ArrayList<View>(){{add(element);}}, type, null, context, duration);
    }

    /**
     * Applies an animation to a single object. An animation will only start
     * for an visible or hidden object, depending on the animation type.
     * @param element the object to animate
     * @param type the animation type for the animation (show / hide)
     * @param listener an {@link AnimationCompletedListener} to
     *                 be invoked if the animation is finished.
     *                 Can be {@code null} for no listener
     * @param context the context in which the animations need to be done
     * @param duration the time in ms in which the animation should finish
     */
    public static void animateObject(final View element, AnimationType type,
                                     AnimationCompletedListener listener,
                                     Context context, long duration) {
        animateObjects(new ArrayList<View>(){{add(element);}}, type, listener, context, duration);
    }

    /**
     * Applies an animation to multiple objects. An animation will only start
     * for visible or hidden objects, depending on the animation type.
     * @param element the list of objects to animate
     * @param type the animation type for the animation (show / hide)
     * @param listener If not {@code null}, an {@link AnimationCompletedListener}
     *                 to invoke if the animation is finished.
     * @param context the context in which the animations need to be done
     */
    public static void animateObjects(List<View> element, AnimationType type,
                                      AnimationCompletedListener listener, Context context) {
        // A duration of 0 means "keep the resource duration", because the loop only calls
        // setDuration when duration is greater than 0.
        animateObjects(element, type, listener, context, 0);
    }

    /**
     * Applies an animation to multiple objects. An animation will only start
     * for visible or hidden objects, depending on the animation type.
     * @param element the list of objects to animate
     * @param type the animation type for the animation (show / hide)
     * @param listener If not {@code null}, an {@link AnimationCompletedListener}
     *                 to invoke if the animation is finished.
     * @param context the context in which the animations need to be done
     * @param duration the time in ms in which the animation should finish (if{@code >0})
     */
    public static void animateObjects(List<View> element, AnimationType type,
                                      AnimationCompletedListener listener, Context context,
                                      long duration) {
        // One Animation instance per direction is shared by every view in the list, so the
        // duration and listener set below apply to all of them.
        Animation show = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        Animation hide = AnimationUtils.loadAnimation(context, R.anim.fade_out);

        // An animation will only be executed if the object currently has the
        // "inverse state" type (e.g. the hide animation will only start if the
        // element is visible.) This enables using a hide and a show animation for
        // different objects at the same time, without needing to care which
        // object will be hidden or shown at the end.

        for(View e : element) {
            // Only VISIBLE views are hidden; views that are GONE or already INVISIBLE are skipped,
            // and so is an empty list, without any callback.
            if(type == AnimationType.HIDE && e.getVisibility() == View.VISIBLE) {
                // First, change the duration, so we don't have to recreate
                // the animations again
                if(duration > 0)
                    hide.setDuration(duration);

                // Then assign the listener (may be called at the end of every animation)
                if(listener != null)
                    hide.setAnimationListener(listener);

                // Then invoke animation and hide the object afterwards.
                e.startAnimation(hide);
                // Visibility is set right after startAnimation, so the fade-out still plays, and a
                // repeated HIDE call is a no-op because the view no longer counts as VISIBLE.
                e.setVisibility(View.INVISIBLE);

            } else if(type == AnimationType.SHOW && e.getVisibility() == View.INVISIBLE){
                // A view is already invisible if applicable, but has a position and size
                // (just not visible) so we may only invoke the animation and make the object visible.
                if(duration > 0)
                    show.setDuration(duration);
                // The listener sits on the shared Animation, so with several matching views it may
                // fire once for each of them, not once for the whole list.
                if(listener != null)
                    show.setAnimationListener(listener);
                e.startAnimation(show);
                // GONE views are never shown here; only views that are INVISIBLE match this
                // branch.
                e.setVisibility(View.VISIBLE);
            }
        }
    }
}
