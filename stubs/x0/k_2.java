// Stand-in for CameraX's SurfaceEdge (k_2): its spec, camera-transform flag, link flag and settable surface.
package x0;

import android.util.Size;

public final class k_2 {
    public final Spec g = new Spec();
    public boolean c;
    public boolean j;
    public final n0.w0_2 l = new n0.w0_2();

    public void a() {
    }

    public static final class Spec {
        public Size a;
    }
}
