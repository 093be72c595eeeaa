package de.zenverio.freizeitparkcheck.util;

import android.content.res.Resources;

/**
 * Converts dp to pixels with the density of the device screen, so no Context is needed.
 */
public class DisplayUtil {

    public static int dpToPx(int dp) {
        // Example: 16 dp at density 2.625 gives 42 px after rounding.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
