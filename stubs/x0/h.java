// Stand-in for CameraX's surface edge transform (h): turns the provided surface into the output's future.
package x0;

public final class h {
    public h(k_2 edge, n0.w0_2 settableSurface, int format, h0.i_2 primaryInfo, h0.i_2 secondaryInfo) {
    }

    public s0.f_2 apply(Object surface) {
        s0.f_2 output = new s0.f_2();
        output.complete(surface, null);
        return output;
    }
}
