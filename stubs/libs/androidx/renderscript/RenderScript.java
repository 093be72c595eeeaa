// Stand-in for androidx.renderscript's RenderScript context (the library is not served); scripts run in Java.
package androidx.renderscript;

import android.content.Context;

public class RenderScript {

    public static RenderScript create(Context context) {
        return new RenderScript();
    }
}
