package de.zenverio.freizeitparkcheck.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.activity.LoginActivity;
import de.zenverio.freizeitparkcheck.settings.Settings;

/**
 * A helper class to ask users to log in
 * using an ordinary dialog
 */

public class LoginUtil {
    /**
     * Checks if a user is currently logged in or requests him to do so.
     *
     * The check itself is done using {@link Settings#isLoggedIn(Context)}.
     *
     * @param activity the {@link Activity} to use for the check and in which the dialog
     *                 should be displayed
     * @return {@code true} if the user is logged in, {@code false} otherwise
     */
    public static boolean requireLogin(Activity activity) {
        // Return if already logged in
        if(Settings.isLoggedIn(activity))
            return true;

        // Otherwise ask to log in
        Dialog dialog = DialogUtil.createDialog(activity, null, R.layout.dialog_login_required, true);
        // null means another dialog is already open or the activity is finishing; the prompt is
        // not shown, and the caller still gets false.
        if(dialog == null){
            return false;
        }

        Button yes = dialog.findViewById(R.id.button_yes);
        if(yes != null) {
            yes.setOnClickListener(v -> {
                dialog.dismiss();
                Intent intent = new Intent(activity, LoginActivity.class);
                // CLEAR_TOP removes activities above an existing LoginActivity in the task.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
                // Dismissing first clears DialogUtil's flag before the activity finishes.
                activity.finish();
            });
        }
        Button no = dialog.findViewById(R.id.button_no);
        if(no != null) {
            no.setOnClickListener(v -> dialog.dismiss());
        }

        // Return false as the user will have to click on the dialog
        return false;
    }
}
