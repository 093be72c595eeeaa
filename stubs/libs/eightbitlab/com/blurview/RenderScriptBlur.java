// Stand-in for eightbitlab BlurView's RenderScriptBlur: blurs the bitmap in place with ScriptIntrinsicBlur.
package eightbitlab.com.blurview;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptIntrinsicBlur;

/**
 * The library's algorithm also has a destroy method that releases the RenderScript context; this
 * stub has none.
 */
public class RenderScriptBlur implements BlurAlgorithm {
    private final RenderScript renderScript;
    private final ScriptIntrinsicBlur blurScript;

    public RenderScriptBlur(Context context) {
        renderScript = RenderScript.create(context);
        blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
    }

    @Override
    public Bitmap blur(Bitmap bitmap, float blurRadius) {
        Allocation in = Allocation.createFromBitmap(renderScript, bitmap);
        Allocation out = Allocation.createFromBitmap(renderScript, bitmap);
        blurScript.setRadius(blurRadius);
        blurScript.setInput(in);
        blurScript.forEach(out);
        out.copyTo(bitmap);
        return bitmap;
    }
}
