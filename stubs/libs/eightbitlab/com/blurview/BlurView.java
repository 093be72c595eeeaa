// Stand-in for eightbitlab BlurView: draws the blurred content of the root view behind its children.
package eightbitlab.com.blurview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BlurView extends FrameLayout {
    /** The content is captured at 1/SCALE of the view size and blurred there with the radius, as the library does. */
    private static final int SCALE = 8;

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private ViewGroup rootView;
    private Drawable frameClearDrawable;
    private BlurAlgorithm algorithm;
    private float radius = 16f;
    private boolean capturing;

    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public BlurView setupWith(ViewGroup rootView) {
        this.rootView = rootView;
        invalidate();
        return this;
    }

    public BlurView setFrameClearDrawable(Drawable drawable) {
        frameClearDrawable = drawable;
        return this;
    }

    public BlurView setBlurAlgorithm(BlurAlgorithm algorithm) {
        this.algorithm = algorithm;
        return this;
    }

    public BlurView setBlurRadius(float radius) {
        this.radius = radius;
        invalidate();
        return this;
    }

    /**
     * The blur is redrawn only when this view itself redraws, unlike the library, which refreshes
     * it before each draw of the root view.
     */
    @Override
    public void draw(Canvas canvas) {
        // The root view draws this view too while it is captured; that pass is left out.
        if (capturing) {
            return;
        }
        if (rootView != null && algorithm != null && getWidth() > 0 && getHeight() > 0) {
            Bitmap frame = Bitmap.createBitmap(Math.max(1, getWidth() / SCALE), Math.max(1, getHeight() / SCALE), Bitmap.Config.ARGB_8888);
            Canvas frameCanvas = new Canvas(frame);
            frameCanvas.scale(1f / SCALE, 1f / SCALE);
            int[] own = new int[2];
            int[] root = new int[2];
            getLocationInWindow(own);
            rootView.getLocationInWindow(root);
            frameCanvas.translate(root[0] - own[0], root[1] - own[1]);
            if (frameClearDrawable != null) {
                frameClearDrawable.setBounds(0, 0, rootView.getWidth(), rootView.getHeight());
                frameClearDrawable.draw(frameCanvas);
            }
            capturing = true;
            rootView.draw(frameCanvas);
            capturing = false;
            Bitmap blurred = algorithm.blur(frame, radius);
            canvas.save();
            canvas.scale((float) getWidth() / blurred.getWidth(), (float) getHeight() / blurred.getHeight());
            canvas.drawBitmap(blurred, 0, 0, paint);
            canvas.restore();
        }
        super.draw(canvas);
    }
}
