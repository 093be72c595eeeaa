package de.zenverio.freizeitparkcheck.util;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptIntrinsicBlur;

/**
 * A helper class to apply a blur effect to an image.
 */

public class ImageBlurUtil {
    /**
     * Downscaling to 60% lowers the blur cost; for example, a 1000x500 input gives a 600x300
     * output.
     */
    private static final float BITMAP_SCALE = 0.6f;
    /**
     * The documented maximum of 25 for ScriptIntrinsicBlur.setRadius.
     */
    private static final float BLUR_RADIUS = 25f;

    /**
     * Applies a blur to the given input bitmap.
     * @param context the context in which this should be done
     * @param input the image which shall be modified
     * @return a new bitmap, scaled down by {@link #BITMAP_SCALE},
     * with a blur effect
     */
    public static Bitmap blurBitmap(Context context, Bitmap input) {
        int width = Math.round(input.getWidth() * BITMAP_SCALE);
        int height = Math.round(input.getHeight() * BITMAP_SCALE);

        // Filtering is off, since the blur smooths the result anyway.
        Bitmap inputBitmap = Bitmap.createScaledBitmap(input, width, height, false);
        // The output is a copy with the same size and config; its pixels are overwritten by the
        // blur.
        Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap);

        RenderScript rs = RenderScript.create(context);
        // U8_4 matches ARGB_8888 bitmaps.
        ScriptIntrinsicBlur intrinsicBlur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        Allocation tmpIn = Allocation.createFromBitmap(rs, inputBitmap);
        Allocation tmpOut = Allocation.createFromBitmap(rs, outputBitmap);

        //Set blur radius
        intrinsicBlur.setRadius(BLUR_RADIUS);
        intrinsicBlur.setInput(tmpIn);
        intrinsicBlur.forEach(tmpOut);
        // copyTo is needed to move the result from the allocation back into the Java bitmap.
        tmpOut.copyTo(outputBitmap);

        return outputBitmap;
    }
}
