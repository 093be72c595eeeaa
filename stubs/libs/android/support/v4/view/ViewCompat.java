// Stand-in for the old support library's ViewCompat (not served on Maven Central), with the one
// member GraphView 4.2.2 calls.
package android.support.v4.view;

import android.view.View;

public class ViewCompat {
    public static void postInvalidateOnAnimation(View view) {
        view.postInvalidateOnAnimation();
    }
}
