// Stand-in for the old support library's EdgeEffectCompat (not served on Maven Central), which
// GraphView 4.2.2 calls: it hands on to the platform's EdgeEffect.
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.EdgeEffect;

public class EdgeEffectCompat {
    private final EdgeEffect mEdgeEffect;

    public EdgeEffectCompat(Context context) {
        mEdgeEffect = new EdgeEffect(context);
    }

    public void setSize(int width, int height) {
        mEdgeEffect.setSize(width, height);
    }

    public boolean isFinished() {
        return mEdgeEffect.isFinished();
    }

    public boolean onRelease() {
        mEdgeEffect.onRelease();
        return mEdgeEffect.isFinished();
    }

    public boolean draw(Canvas canvas) {
        return mEdgeEffect.draw(canvas);
    }
}
