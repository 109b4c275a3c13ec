// Stand-in for CameraX's DefaultSurfaceProcessor (c_2): its GL renderer state, and b() runs work.
package x0;

import java.util.concurrent.atomic.AtomicBoolean;

public final class c_2 {
    public final GlRenderer a = new GlRenderer();

    public void b(Runnable task, Runnable onRejected) {
        task.run();
    }

    public static final class GlRenderer {
        public final AtomicBoolean a = new AtomicBoolean();
        public Thread c;
        public z0.f_2 l = z0.f_2.DEFAULT;
        public int m;

        public void l(int texture) {
        }
    }
}
