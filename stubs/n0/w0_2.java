// Stand-in for CameraX's DeferrableSurface (w0_2): c() gives the future of its surface.
package n0;

public class w0_2 {
    public final s0.f_2 surface = new s0.f_2();

    public s0.f_2 c() {
        return surface;
    }
}
