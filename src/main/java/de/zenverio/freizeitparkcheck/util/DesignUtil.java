package de.zenverio.freizeitparkcheck.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.result.park.ParkColorSet;

import java.util.ArrayList;
import java.util.List;

/**
 * A helper class to change the color of the status bar, tool bar and background of the park specific elements.
 */

public class DesignUtil {

    /**
     * Return if the user enabled the dark mode.
     * @param ctx the context in which to check the settings
     * @return if dark mode is enabled
     */
    public static boolean isDarkModeEnabled(Context ctx) {
        // Before API level 29 light colors are always used, whatever the night mode is.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            return false;
        else
            return (ctx.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Set the color of the status bar and tool bar according to the passed color set
     * @param activity the context in which to chance the colors
     * @param content the used {@link ParkColorSet} defining the used colors for the design
     */
    public static void applyDesign(Activity activity, ParkColorSet content) {
        // Parks that are not highlighted keep the default theme; nothing is changed.
        if (!content.isHighlighted()) {
            return;
        }

        // Set toolbar color
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // A toolbar is optional, but a toolbar without a navigation icon makes getNavigationIcon()
        // return null and the calls below throw.
        if(toolbar != null) {
            if(isDarkModeEnabled(activity)) {
                // Color.parseColor throws IllegalArgumentException for a color string it cannot
                // parse.
                toolbar.setBackgroundColor(Color.parseColor(content.getAppColorDarkHeader()));
                toolbar.setTitleTextColor(Color.parseColor(content.getAppColorDarkTintHeader()));
                toolbar.getNavigationIcon().setColorFilter(Color.parseColor(content.getAppColorDarkTintHeader()), PorterDuff.Mode.SRC_ATOP);
            } else {
                toolbar.setBackgroundColor(Color.parseColor(content.getAppColorHeader()));
                toolbar.setTitleTextColor(Color.parseColor(content.getAppColorTintHeader()));
                toolbar.getNavigationIcon().setColorFilter(Color.parseColor(content.getAppColorTintHeader()), PorterDuff.Mode.SRC_ATOP);
            }
        }

        // Set status color
        Window window = activity.getWindow();
        // The translucent status flag has to be cleared and system bar drawing enabled, or
        // setStatusBarColor has no visible effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if(!isDarkModeEnabled(activity)) {
            window.setStatusBarColor(Color.parseColor(content.getAppColorHeader()));
        } else {
            window.setStatusBarColor(Color.parseColor(content.getAppColorDarkHeader()));
        }
    }

    /**
     * This Method recursive collects all buttons in a view and
     * save them in a list.
     *
     * @param v           A view to be checked for buttons.
     * @param mButtons    A List of Button to append all found Button.
     */
    private static void getAllButtons(final ViewGroup v, final List<AppCompatButton> mButtons) {
        // Descends depth-first, so buttons are collected in layout order.
        for (int i = 0; i < v.getChildCount(); i++) {
            final View child = v.getChildAt(i);
            // A ViewGroup itself is never added, so a button subclass that is a ViewGroup would
            // not be collected.
            if (child instanceof ViewGroup) {
                getAllButtons((ViewGroup) child, mButtons);
            } else {
                if ((child instanceof AppCompatButton)) {
                    mButtons.add((AppCompatButton) child);
                }
            }
        }
    }

    /**
     * Set the color of the buttons according to the passed color set. Enabled and disabled buttons will have different background colors.
     * @param v the app view
     * @param colorSet the {@link ParkColorSet} containing the information which color to use for the styling
     * @param ctx the context in which to chance the colors
     */
    public static void styleButtons(final ViewGroup v, final ParkColorSet colorSet, Context ctx) {

        List<AppCompatButton> buttons;
        boolean isEnabled;
        int colorButtonText;
        int colorButtonBackground;
        int colorButtonTextDisabled;
        int colorButtonBackgroundDisabled;

        // Collect all buttons of one view
        buttons = new ArrayList<>();
        // Only AppCompatButton instances are styled; plain Buttons are left as they are.
        getAllButtons(v, buttons);

        // Loop through all buttons and apply design according to the state (enabled / disabled)
        for (AppCompatButton button : buttons) {
            // set colors
            if(!isDarkModeEnabled(ctx)) {
                // Dark mode is checked again for every button; the result is the same each time,
                // since it depends only on the configuration.
                colorButtonText = Color.parseColor(colorSet.getAppColorTintHeader());
            } else {
                colorButtonText = Color.parseColor(colorSet.getAppColorDarkTintHeader());
            }
            if(isDarkModeEnabled(ctx)) {
                colorButtonBackground = Color.parseColor(colorSet.getAppColorDarkHeader());
            } else {
                colorButtonBackground = Color.parseColor(colorSet.getAppColorHeader());
            }
            colorButtonTextDisabled = ctx.getColor(R.color.textRead);
            // Disabled buttons keep the same background; only the enabled state changes their
            // look.
            colorButtonBackgroundDisabled = colorButtonBackground;

            button.setTextColor(colorButtonText);

            // List with two arrays for different states
            // Needed if color for a button changes depending on if the button is enabled/disabled
            ColorStateList colorStateList;

            // {-state_enabled} matches disabled buttons,
            // new int[0] is the default state
            int[][] states = new int[][]{
                    new int[]{-android.R.attr.state_enabled},
                    new int[0]
            };

            // corresponding colors to list before
            int[] colors = new int[]{
                    colorButtonTextDisabled,
                    colorButtonBackgroundDisabled
            };
            // Entries are matched in order, so the disabled entry has to come before the catch-all
            // empty state.
            colorStateList = new ColorStateList(states, colors);

            // The disabled entry in this tint list holds the textRead color, so disabled buttons
            // are tinted with it, while every other state gets the header color.
            button.setBackgroundTintList(colorStateList);

            // Toggle the enabled state twice to refresh the button
            isEnabled = button.isEnabled();
            // Toggling and restoring the enabled state makes the button re-evaluate the new tint
            // list; the final state equals the starting one.
            button.setEnabled(!isEnabled);
            button.setEnabled(!button.isEnabled());
            button.refreshDrawableState();
        }
    }
}
