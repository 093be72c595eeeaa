package de.zenverio.freizeitparkcheck.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

/**
 * A class to render a map marker to a {@link Bitmap}.
 */

public class MarkerRenderUtil {

    /**
     * Renders a marker to a {@link Bitmap}. The marker will consist of a
     * colored circle with a needle pointing downwards and the icon in its
     * center. The {@link Bitmap} will have a size of s*s pixels.
     * @param bitmap the icon to assign
     * @param color the color of the circle
     * @param s the size of the resulting bitmap (s*s pixels)
     * @param overwrite if set to {@code true}, the passed icon will be tinted
     *                  using the color passed, otherwise the icon is drawn unchanged
     * @return the rendered bitmap
     */
    public static Bitmap renderMarker(Bitmap bitmap, int color, float s, boolean overwrite) {
        int height = (int) s;
        int width = (int) s;

        // Center is s/2, s/2
        // Half width of the needle is r, its tip is at the bottom
        float r = s*0.20f;
        // The circle center sits at s/2 and a is the center minus the needle half width; for
        // s=100, r=20, a=30.
        float a = (s/2f) - r;
        // Radius of the colored circle
        float rExt = a + 0.05f*s;

        // Side length of the square inscribed in the colored circle
        float iconSize = (float) Math.floor(Math.sqrt(Math.pow(2f*rExt,2.0)/2.0));
        // Offset of that square from the border of the bitmap
        float iconOffset = (s - iconSize)/2f;

        Bitmap output = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // Create the circle
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);

        // Needle (0.62831855 is 2*PI/10)
        Path p = new Path();

        // The needle starts below the circle's upper part and ends at the bottom edge; for s=100,
        // needleTop is about 100-(0.63+5+20), roughly 74.4.
        float needleTop = s - (0.62831855f + 0.05f*s + r);
        p.moveTo(s/2f - r, needleTop);
        p.lineTo(r + s/2f, needleTop);
        p.lineTo(s/2f, s);

        canvas.drawPath(p, paint);

        // Circle
        Path path = new Path();
        path.addCircle(s/2f, (s)/2f,
                rExt, Path.Direction.CW);
        canvas.drawPath(path, paint);

        // Clear the area of the icon
        Paint clearPaint = new Paint();
        // SRC mode replaces the pixels instead of blending, so this area becomes 75% opaque white
        // over the circle.
        clearPaint.setColor(0xBFFFFFFF);
        clearPaint.setStyle(Paint.Style.FILL);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        Path iconDeletionPath = new Path();
        float iconCenter = iconSize/2f + iconOffset;
        // Centered at s/2, since iconOffset+iconSize/2 equals s/2; the radius is larger than half
        // the square by 5% of s.
        iconDeletionPath.addCircle(iconCenter, iconCenter,
                iconSize/2f + 0.05f*s, Path.Direction.CW);
        canvas.drawPath(iconDeletionPath, clearPaint);

        // Draw the icon
        if (!overwrite) {
            // Add icon
            float dimension = 0.05f*s;
            // The icon is inset by 5% of s on every side and stretched to fit the square, ignoring
            // its own aspect ratio.
            canvas.drawBitmap(bitmap,new Rect(0,0,bitmap.getWidth(),bitmap.getHeight()),
                    new Rect((int) (iconOffset + dimension), (int) (iconOffset + dimension),
                            (int) (iconOffset + iconSize - dimension),
                            (int) (iconOffset + iconSize - dimension)), null);

        } else {

            // Draw tinted icon
            Paint imagePaint = new Paint();
            imagePaint.setStyle(Paint.Style.FILL);
            // SRC_IN keeps the icon's alpha but paints it in the circle color, so only its
            // silhouette shows.
            imagePaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
            imagePaint.setColor(color);

            float dimension = 0.05f*s;
            canvas.drawBitmap(bitmap,new Rect(0,0,bitmap.getWidth(),bitmap.getHeight()),
                    new Rect((int) (iconOffset + dimension), (int) (iconOffset + dimension),
                            (int) (iconOffset + iconSize - dimension),
                            (int) (iconOffset + iconSize - dimension)), imagePaint);
        }

        return output;
    }
}
