// Stand-in for eightbitlab BlurView's BlurAlgorithm (the library is not served).
package eightbitlab.com.blurview;

import android.graphics.Bitmap;

public interface BlurAlgorithm {
    Bitmap blur(Bitmap bitmap, float blurRadius);
}
