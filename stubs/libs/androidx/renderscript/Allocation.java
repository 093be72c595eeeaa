// Stand-in for androidx.renderscript's Allocation: a copy of an ARGB_8888 bitmap's bytes.
package androidx.renderscript;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class Allocation {
    final int width;
    final int height;
    final byte[] data;

    private Allocation(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap) {
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buffer);
        return new Allocation(bitmap.getWidth(), bitmap.getHeight(), buffer.array());
    }

    /**
     * Unlike RenderScript, sizes are not compared before copying.
     */
    public void copyTo(Bitmap bitmap) {
        // Like RenderScript, this also writes into immutable bitmaps.
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(data));
    }
}
