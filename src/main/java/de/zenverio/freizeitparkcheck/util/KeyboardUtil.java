package de.zenverio.freizeitparkcheck.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * A helper class to manage the keyboard state
 */

public class KeyboardUtil {
    /**
     * Hides the virtual keyboard if visible
     * @param activity the activity responsible for the keyboard
     */
    public static void hideKeyboard(Activity activity) {
        // Toggling would open the keyboard if it were hidden, so it is only toggled when it
        // appears visible.
        if (isKeyboardVisible(activity)) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);
        }
    }

    /**
     * Checks if the virtual keyboard is visible (in a dialog
     * or in the activity)
     * @param activity the activity which may contain the keyboard
     * @return {@code true} if the keyboard is visible, {@code false} otherwise
     */
    public static boolean isKeyboardVisible(Activity activity) {
        Rect rect = new Rect();

        //get root view
        final View layout = activity.findViewById(android.R.id.content);

        //get rectangle of current root view
        layout.getWindowVisibleDisplayFrame(rect);

        // Determine if keyboard is visible
        int height = layout.getRootView().getHeight();
        // The keyboard counts as visible when more than 15% of the root height is covered below
        // the visible frame; for example, a gap over 288 px on a 1920 px root.
        return (height - rect.bottom) > height * 0.15;
    }
}
