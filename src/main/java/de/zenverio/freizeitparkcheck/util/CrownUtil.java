package de.zenverio.freizeitparkcheck.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.widget.TextView;

import de.zenverio.freizeitparkcheck.R;

/**
 * A helper class to display a crown at the end of the text of a
 * {@link TextView}.
 *
 * This is used to show it behind the username of a premium user.
 */

public class CrownUtil {
    /**
     * Appends a crown to the text of the {@link TextView} if given.
     *
     * @param ctx the context in which to apply the crown
     * @param view the view to apply the crown to
     * @param premium whether the user is premium or not
     * @param height in dp
     */
    public static void applyCrownIfPremium(Context ctx, TextView view, boolean premium, int height) {

        // If user not premium, or no present container,
        // return and don't apply crown
        if (!premium || view == null || ctx == null) return;

        // Get crown
        Bitmap icon = ((BitmapDrawable) ctx.getResources().getDrawable(R.drawable.ic_crown)).getBitmap();

        // Calculate correct height
        int resizedHeight = (int) ((double) height * ctx.getResources().getDisplayMetrics().density);

        // Resize icon and wrap it in a drawable
        Drawable d = new BitmapDrawable(ctx.getResources(), Bitmap.createScaledBitmap(
                icon, resizedHeight, resizedHeight, true));
        // Without bounds an ImageSpan drawable would render with zero size.
        d.setBounds(0, 0, resizedHeight, resizedHeight);

        // Append spaces, the last one gets replaced by the ImageSpan
        if (!view.getText().toString().endsWith(" "))
            view.setText(view.getText() + "  ");

        // Built after the trailing spaces are appended, so the last character is the space that
        // the crown replaces.
        SpannableStringBuilder ss = new SpannableStringBuilder(view.getText());
        // This constructor takes the current text as its source string.
        ImageSpan imageSpan = new ImageSpan(d, view.getText().toString(), ImageSpan.ALIGN_BASELINE);
        // The span covers only the final character; each call appends spaces only when the text
        // does not already end with a space.
        ss.setSpan(imageSpan, ss.length() - 1, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(ss, TextView.BufferType.SPANNABLE);
    }
}
