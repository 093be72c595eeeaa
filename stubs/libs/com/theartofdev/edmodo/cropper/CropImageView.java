// Stand-in for the edmodo image cropper's CropImageView (not served): shows the image with a crop window; rotates and crops the bitmap.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CropImageView extends ImageView {

    public enum Guidelines { ON }

    public enum ScaleType { FIT_CENTER }

    /** The crop window starts 10% inside each edge of the image, as in the library. */
    private static final float PADDING_RATIO = 0.1f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap bitmap;
    private Guidelines guidelines;
    private boolean showCropOverlay = true;
    private boolean fixedAspectRatio;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        super.setImageBitmap(bitmap);
    }

    public void setGuidelines(Guidelines guidelines) {
        this.guidelines = guidelines;
        invalidate();
    }

    public void setShowCropOverlay(boolean show) {
        showCropOverlay = show;
        invalidate();
    }

    /**
     * A fixed ratio always means 1:1 here; the library also lets a caller set another ratio with
     * setAspectRatio.
     */
    public void setFixedAspectRatio(boolean fixed) {
        fixedAspectRatio = fixed;
        invalidate();
    }

    public void setScaleType(ScaleType scaleType) {
        super.setScaleType(ImageView.ScaleType.valueOf(scaleType.name()));
    }

    public void rotateImage(int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
    }

    /**
     * This always crops the centred window from cropRect, because nothing here lets the user move
     * or resize it, unlike the library, where the crop window is dragged by touch.
     */
    public Bitmap getCroppedImage() {
        Rect crop = cropRect();
        return Bitmap.createBitmap(bitmap, crop.left, crop.top, crop.width(), crop.height());
    }

    /** The crop window in bitmap pixels; a fixed aspect ratio is 1:1. */
    private Rect cropRect() {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int cw = Math.max(1, Math.round(w * (1 - 2 * PADDING_RATIO)));
        int ch = Math.max(1, Math.round(h * (1 - 2 * PADDING_RATIO)));
        if (fixedAspectRatio) {
            cw = ch = Math.min(cw, ch);
        }
        int left = (w - cw) / 2;
        int top = (h - ch) / 2;
        return new Rect(left, top, left + cw, top + ch);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!showCropOverlay || bitmap == null) {
            return;
        }
        RectF window = new RectF(cropRect());
        getImageMatrix().mapRect(window);
        window.offset(getPaddingLeft(), getPaddingTop());
        paint.setStrokeWidth(4);
        canvas.drawRect(window, paint);
        if (guidelines == Guidelines.ON) {
            paint.setStrokeWidth(1);
            for (int i = 1; i < 3; i++) {
                float x = window.left + window.width() * i / 3;
                float y = window.top + window.height() * i / 3;
                canvas.drawLine(x, window.top, x, window.bottom, paint);
                canvas.drawLine(window.left, y, window.right, y, paint);
            }
        }
    }
}
