// Stand-in for androidx.renderscript's Element; only 4 x 8 bit pixels (ARGB_8888) are used.
package androidx.renderscript;

public class Element {

    public static Element U8_4(RenderScript rs) {
        return new Element();
    }
}
