// Stand-in for androidx.renderscript's ScriptIntrinsicBlur: a separable Gaussian blur computed in Java.
package androidx.renderscript;

public class ScriptIntrinsicBlur {
    private float radius = 5f;
    private Allocation input;

    /**
     * Any element is accepted here; the intrinsic throws unless it is U8 or U8_4.
     */
    public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
        return new ScriptIntrinsicBlur();
    }

    /**
     * Any radius is kept here; the intrinsic throws for one outside (0, 25].
     */
    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void forEach(Allocation output) {
        int w = input.width;
        int h = input.height;
        int r = (int) Math.ceil(radius);
        // Same sigma as the RenderScript intrinsic.
        float sigma = 0.4f * radius + 0.6f;
        float[] kernel = new float[2 * r + 1];
        float sum = 0;
        for (int i = -r; i <= r; i++) {
            kernel[i + r] = (float) Math.exp(-(i * i) / (2 * sigma * sigma));
            sum += kernel[i + r];
        }
        float[] rows = new float[w * h * 4];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                for (int c = 0; c < 4; c++) {
                    float acc = 0;
                    for (int i = -r; i <= r; i++) {
                        int xx = Math.min(w - 1, Math.max(0, x + i));
                        acc += kernel[i + r] * (input.data[(y * w + xx) * 4 + c] & 0xFF);
                    }
                    rows[(y * w + x) * 4 + c] = acc / sum;
                }
            }
        }
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                for (int c = 0; c < 4; c++) {
                    float acc = 0;
                    for (int i = -r; i <= r; i++) {
                        int yy = Math.min(h - 1, Math.max(0, y + i));
                        acc += kernel[i + r] * rows[(yy * w + x) * 4 + c];
                    }
                    output.data[(y * w + x) * 4 + c] = (byte) Math.min(255, Math.round(acc / sum));
                }
            }
        }
    }
}
