package de.zenverio.freizeitparkcheck.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.zenverio.freizeitparkcheck.R;

/**
 * A helper class to display dialogs, e.g. error dialogs.
 */

public class DialogUtil {
    /**
     * Process-wide flag, so only one dialog from these helpers is open at a time; it is reset only
     * on dismiss or when the activity is finishing.
     */
    public static boolean dialogShown;

    /**
     * Creates a new {@link Dialog}. This is similar to
     * {@link #createDialog(Context, String, int, boolean)}, but simplified.
     * @param ctx the context in which the dialog should be displayed
     * @return {@code null} if an error occured or if a dialog
     * is already shown, a new dialog object containing
     * no message and a button to close the dialog otherwise
     */
    public static Dialog createDialog(Context ctx) {
        // Uses the error dialog layout and shows the dialog at once.
        return createDialog(ctx, null, R.layout.error_dialog_layout);
    }

    /**
     * Creates a new {@link Dialog}. This is similar to
     * {@link #createDialog(Context, String, int, boolean)}, but simplified.
     * @param ctx the context in which the dialog should be displayed
     * @param message the message inside the dialog - may be omitted (with {@code null})
     * @return {@code null} if an error occured or if a dialog
     * is already shown, a new dialog object containing
     * the message and a button to close the dialog otherwise
     */
    public static Dialog createDialog(Context ctx, String message) {
        return createDialog(ctx, message, R.layout.error_dialog_layout);
    }

    /**
     * Creates a new {@link Dialog} with a crown icon. This is similar to
     * {@link #createDialog(Context, String, int, boolean)}, but simplified.
     * @param ctx the context in which the dialog should be displayed
     * @param message the message inside the dialog - may be omitted (with {@code null})
     * @return {@code null} if an error occured or if a dialog
     * is already shown, a new dialog object containing
     * the message and a button to close the dialog otherwise
     */
    public static Dialog createPremiumErrorDialog(Context ctx, String message) {
        // The error layout has to contain R.id.info_icon for the crown icon to be swapped in.
        Dialog dialog = createDialog(ctx, message, R.layout.error_dialog_layout);
        if(dialog != null) {
            ImageView imageView = dialog.findViewById(R.id.info_icon);
            imageView.setImageResource(R.drawable.ic_crown);
        }
        return dialog;
    }

    /**
     * Creates a new {@link Dialog}. This is similar to
     * {@link #createDialog(Context, String, int, boolean)}, but simplified.
     * @param ctx the context in which the dialog should be displayed
     * @param message the message inside the dialog - may be omitted (with {@code null})
     * @param dialog_layout (see {@link #createDialog(Context, String, int, boolean)})
     * @return {@code null} if an error occured or if a dialog
     * is already shown, a new dialog object containing
     * the message and a button to close the dialog otherwise
     */
    public static Dialog createDialog(Context ctx, String message, int dialog_layout) {
        // Visible by default; the dialog is shown before it is returned.
        return createDialog(ctx, message, dialog_layout, true);
    }

    /**
     * Creates a new {@link Dialog}.
     * @param ctx the context in which the dialog should be displayed
     * @param message the message inside the dialog - may be omitted (with {@code null})
     * @param dialog_layout the resource id of the xml-layout defining the dialog content.
     *                      If a message is used, it needs a {@code R.id.error_message} view
     * @param visible {@code true} if the dialog should be shown immediately
     * @return {@code null} if an error occured or if a dialog
     * is already shown, a new dialog object containing
     * the message and a button to close the dialog otherwise
     */
    public static Dialog createDialog(Context ctx, String message, int dialog_layout, boolean visible) {

        // If another dialog is already opened, don't display new one
        if (dialogShown)
            return null;

        // Indicate that dialog will be shown after this return
        dialogShown = true;

        // Create dialog instance
        Dialog dialog = new Dialog(ctx);
        // Must come before setContentView, because window features can no longer be requested once
        // content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Set view
        dialog.setContentView(dialog_layout);

        // Mark that no dialog is shown anymore if closed
        dialog.setOnDismissListener(finishedDialog -> dialogShown = false);

        // Assign the message if not empty
        if(message != null && !message.isEmpty()) {
            // A layout without R.id.error_message throws here when a non-empty message is passed.
            TextView dialog_message = dialog.findViewById(R.id.error_message);
            dialog_message.setText(message);
        }

        {
            // Get button instance
            Button button_ok = dialog.findViewById(R.id.error_ok_button);

            // Assign listener to button (click -> close dialog)
            if (button_ok != null)
                button_ok.setOnClickListener(v -> dialog.dismiss());
        }

        // Show the dialog if the window is not already finishing
        if (((Activity) ctx).isFinishing()) {
            // The dialog will never be dismissed, so release the flag again
            dialogShown = false;
            // ctx has to be an Activity, or the cast above throws ClassCastException after
            // dialogShown has already been set.
            return null;
        } else {
            // With visible false the caller has to show the dialog; the flag stays set until it is
            // dismissed.
            if (visible)
                dialog.show();
            return dialog;
        }
    }
}
