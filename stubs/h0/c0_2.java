// Stand-in for CameraX's DynamicRange (c0_2): encoding and bit depth; a() is whether it is 10-bit HDR.
package h0;

public final class c0_2 {
    public final int encoding;
    public final int bitDepth;

    public c0_2(int encoding, int bitDepth) {
        this.encoding = encoding;
        this.bitDepth = bitDepth;
    }

    public boolean a() {
        return encoding != 1 && bitDepth == 10;
    }
}
