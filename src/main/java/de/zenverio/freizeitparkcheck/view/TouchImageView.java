/*
 * Keeps all zoom and pan state in one Matrix applied through ScaleType.MATRIX, beside a scale
 * factor that tracks the zoom. fitImage rebuilds the matrix whenever the drawable or the view size
 * changes. The pinch listener scales the matrix around the fingers' focus point, and a one-finger
 * move translates it. After each change, keepInBounds maps the drawable's bounds through the
 * matrix and shifts it back. The image is then centred on each axis where it is smaller than the
 * view and covers the view edge to edge where it is larger.
 */
package de.zenverio.freizeitparkcheck.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView für die Galerie: mit zwei Fingern zoomen, mit einem Finger das vergrößerte Bild
 * verschieben. Solange das Bild vergrößert ist, bekommt der umgebende ViewPager die Wischgesten
 * nicht.
 */
public class TouchImageView extends AppCompatImageView {

    /**
     * Upper limit of scale; the lower limit is 1, so the image never shrinks below its fitted
     * size.
     */
    private static final float MAX_SCALE = 4f;

    private final Matrix matrix = new Matrix();
    /**
     * Position of the previous touch, from which each pan delta is measured.
     */
    private final PointF last = new PointF();
    private final ScaleGestureDetector scaleDetector;
    /**
     * Zoom relativ zur eingepassten Größe; 1 ist nicht vergrößert.
     */
    private float scale = 1f;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without MATRIX the view would ignore setImageMatrix.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamping the target scale and applying only the ratio keeps the matrix in step
                // with scale. For example, scale 3.5 and a gesture factor of 1.5 give newScale 4,
                // so the matrix is scaled by 4/3.5 ≈ 1.143.
                float newScale = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                float factor = newScale / scale;
                scale = newScale;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                keepInBounds();
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The fit depends on the view's width and height, so it is redone on every resize.
        fitImage();
    }

    /**
     * Passt das Bild zentriert in die View ein und setzt den Zoom zurück.
     */
    private void fitImage() {
        // Der Konstruktor der Oberklasse kann ein Bild setzen, bevor die Felder belegt sind.
        if (scaleDetector == null) {
            return;
        }
        scale = 1f;
        matrix.reset();
        Drawable d = getDrawable();
        // Before layout, width and height are 0, and a drawable can report no intrinsic size. In
        // either case the identity matrix is kept.
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && getWidth() > 0 && getHeight() > 0) {
            matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        setImageMatrix(matrix);
    }

    /**
     * Zentriert das Bild, wo es kleiner als die View ist, und verhindert sonst Ränder.
     */
    private void keepInBounds() {
        Drawable d = getDrawable();
        // Only reached from touch handling, after onTouchEvent has checked that a drawable is set.
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        matrix.mapRect(r);
        matrix.postTranslate(offset(r.left, r.right, getWidth()), offset(r.top, r.bottom, getHeight()));
    }

    private static float offset(float start, float end, int size) {
        // Returns the shift for one axis. For a view 1000 wide and an image spanning 100..700, the
        // shift is (1000−600)/2−100 = 100, giving 200..800. For a wider image spanning −600..900,
        // the shift is 100, so its right edge meets the view's edge.
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        // The detector sees each event first, so isInProgress below is current for this event.
        scaleDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_UP: {
                // Weiter mit dem Finger, der liegen bleibt.
                int index = event.getActionIndex() == 0 ? 1 : 0;
                // Without this, the next move would be measured from the lifted finger and the
                // image would jump.
                last.set(event.getX(index), event.getY(index));
                break;
            }
            case MotionEvent.ACTION_MOVE:
                // At scale 1, and during a pinch, moves only update last.
                if (!scaleDetector.isInProgress() && scale > 1f) {
                    matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
                    keepInBounds();
                    setImageMatrix(matrix);
                }
                last.set(event.getX(), event.getY());
                break;
        }

        if (getParent() != null) {
            // Recomputed on every event. While zoomed or with several fingers down, the parent may
            // not intercept; back at scale 1 with one finger, it may again.
            getParent().requestDisallowInterceptTouchEvent(scale > 1f || event.getPointerCount() > 1);
        }
        // Consuming the event makes the view receive the rest of the gesture's moves and ups.
        return true;
    }
}
