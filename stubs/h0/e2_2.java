// Stand-in for CameraX's SurfaceRequest (e2_2): c is its dynamic range.
package h0;

public final class e2_2 {
    public final c0_2 c;

    public e2_2(c0_2 c) {
        this.c = c;
    }
}
