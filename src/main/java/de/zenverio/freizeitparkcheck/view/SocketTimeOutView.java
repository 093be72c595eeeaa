/*
 * Shows a network error either as a blurred overlay added over a given root view or as a dialog
 * built by DialogUtil, each with an OK button that closes it and runs an optional
 * CompleteListener. Every variant checks the static DialogUtil.dialogShown flag and clears it on
 * OK, so only one error shows at a time. All methods are synchronized on the class, so checking
 * and setting that flag do not interleave.
 */
package de.zenverio.freizeitparkcheck.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.TextView;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.events.AnimationCompletedListener;
import de.zenverio.freizeitparkcheck.events.CompleteListener;
import de.zenverio.freizeitparkcheck.util.AnimationType;
import de.zenverio.freizeitparkcheck.util.AnimationUtil;
import de.zenverio.freizeitparkcheck.util.DialogUtil;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

public class SocketTimeOutView {

    public static synchronized void showErrorMessage(final LayoutInflater layoutInflater, final ViewGroup rootView, final CompleteListener onClicked) {
        // Returns silently when another error is showing or an argument is missing; this variant
        // has no return value to report that.
        if (DialogUtil.dialogShown || rootView == null || layoutInflater == null) return;
        // Set before the overlay is built, so other callers are refused while it is up.
        DialogUtil.dialogShown = true;
        // With a null root, attachToRoot has no effect; the view is added to rootView below with
        // full-size layout parameters.
        BlurView blurView = (BlurView) layoutInflater.inflate(R.layout.error_layout, null, true);
        blurView.setVisibility(View.INVISIBLE);
        rootView.addView(blurView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        float radius = 16f;

        // The overlay blurs the rootView content behind it with RenderScript at radius 16.
        blurView.setupWith(rootView)
                .setBlurAlgorithm(new RenderScriptBlur(layoutInflater.getContext()))
                .setBlurRadius(radius);
        AnimationUtil.animateObject(blurView, AnimationType.SHOW, layoutInflater.getContext(), 500);
        Button okButton = blurView.findViewById(R.id.error_ok_button);
        okButton.setOnClickListener(v -> AnimationUtil.animateObject(blurView, AnimationType.HIDE, new AnimationCompletedListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // The flag is cleared before onComplete, so the callback may show another error.
                DialogUtil.dialogShown = false;
                ((ViewGroup) blurView.getParent()).removeView(blurView);
                if (onClicked != null) onClicked.onComplete();
            }
        }, layoutInflater.getContext(), 500));
    }

    public static synchronized void showErrorMessage(LayoutInflater layoutInflater, ViewGroup rootView) {
        showErrorMessage(layoutInflater, rootView, null);
    }

    public static synchronized boolean showErrorMessage(final Activity activity, final CompleteListener onClicked) {
        // Returning false tells the caller nothing was shown: an error is already showing, the
        // activity is null, or createDialog returned null.
        if (DialogUtil.dialogShown || activity == null) return false;
        final Dialog dialog = DialogUtil.createDialog(activity);
        if (dialog == null) return false;

        Button okButton = dialog.findViewById(R.id.error_ok_button);
        okButton.setOnClickListener(view -> {
            // Here the listener runs before the flag is cleared and the dialog is dismissed.
            if (onClicked != null) onClicked.onComplete();
            DialogUtil.dialogShown = false;
            dialog.dismiss();
        });
        return true;
    }

    public static synchronized boolean showErrorMessage(final Activity activity, String message, final CompleteListener onClicked) {
        if (DialogUtil.dialogShown || activity == null) return false;
        final Dialog dialog = DialogUtil.createDialog(activity);
        if (dialog == null) return false;

        Button okButton = dialog.findViewById(R.id.error_ok_button);
        TextView errorDetails = dialog.findViewById(R.id.error_details);
        // The only difference from the variant above is that the message goes into error_details.
        errorDetails.setText(message);
        okButton.setOnClickListener(view -> {
            if (onClicked != null) onClicked.onComplete();
            DialogUtil.dialogShown = false;
            dialog.dismiss();
        });
        return true;
    }

    public static synchronized boolean showErrorMessage(Activity activity) {
        return showErrorMessage(activity, (CompleteListener) null);
    }

    public static synchronized boolean showErrorMessage(Activity activity, String message) {
        return showErrorMessage(activity, message, null);
    }

}
