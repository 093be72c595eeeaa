package de.zenverio.freizeitparkcheck.util;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;
import android.widget.TextView;

import de.zenverio.freizeitparkcheck.R;

/**
 * A helper class to create dialogs with blur backgrounds.
 */

public class BlurViewUtil {
    /**
     * Creates and shows a new dialog to the screen
     * @param ctx the context in which the dialog should be created
     * @param message currently unused
     * @return A new dialog instance as defined in
     * {@link #showBlurView(Activity, int, int, boolean)} with default values
     */
    public static Dialog showBlurView(Activity ctx, int message) {
        // The error dialog layout is used by default; the message id is passed along but never
        // read.
        return showBlurView(ctx, R.layout.error_dialog_layout, message, true);
    }

    /**
     * Creates and shows a new dialog to the screen
     * @param ctx the context in which the dialog should be created
     * @param layout the layout definition (xml file) to use for the layout
     * @param message currently unused
     * @param cancellable currently unused
     * @return the new dialog, or {@code null} if an error occured
     * (this includes that another dialog is already open)
     */
    public static Dialog showBlurView(Activity ctx, int layout, int message, boolean cancellable) {
        // The layout and cancellable arguments only reach createDialog as the layout; message and
        // cancellable have no effect.
        Dialog dialog;

        // Create and show the dialog
        dialog = DialogUtil.createDialog(ctx, null, layout);
        // createDialog returns null while another dialog is open or the activity is finishing, so
        // callers must handle null.
        if (dialog == null)
            return null;

        dialog.show();
        return dialog;
    }

    /**
     * Adds the given blur view to the screen.
     * @param ctx the context in which the dialog should be added
     * @param button_id the button which has to be pushed to close
     *                  the dialog
     * @param message an {@link CharSequence} containing the message
     *                (same as {@link #addBlurView(Activity, int, String)})
     */
    public static void addBlurView(Activity ctx, int button_id, CharSequence message) {
        // The call dereferences message, so a null CharSequence throws here; use the two-argument
        // overload instead.
        addBlurView(ctx, button_id, message.toString());
    }

    /**
     * Adds the given blur view to the screen.
     * @param ctx the context in which the dialog should be added
     * @param button_id the button which has to be pushed to close
     *                  the dialog
     */
    public static void addBlurView(Activity ctx, int button_id) {
        addBlurView(ctx, button_id, null);
    }

    /**
     * Adds the given blur view to the screen.
     * @param ctx the context in which the dialog should be added
     * @param button_id the button which has to be pushed to close
     *                  the dialog
     * @param message a {@link String} containing the message which shall be displayed
     */
    public static void addBlurView(Activity ctx, int button_id, String message) {
        // This path always uses the error dialog layout, which is why R.id.error_message can be
        // looked up below.
        Dialog dialog;

        // Create and show the dialog
        dialog = DialogUtil.createDialog(ctx);
        if (dialog == null)
            return;

        // An empty or null message leaves the text from the layout unchanged.
        if(message != null && !message.isEmpty()) {
            TextView dialog_message = dialog.findViewById(R.id.error_message);
            dialog_message.setText(message);
        }

        // button_id must exist in the error dialog layout, otherwise b is null and
        // setOnClickListener throws.
        Button b = dialog.findViewById(button_id);
        // Dismissing also fires DialogUtil's dismiss listener, which clears the single-dialog
        // flag.
        b.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }
}
