// Stand-in for CameraX's DefaultSurfaceProcessor (c_2): its GL renderer state, and b() runs work on its GL executor.
package x0;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class c_2 {
    public final GlRenderer a = new GlRenderer();
    public final Executor executor;

    public c_2(Executor executor) {
        this.executor = executor;
    }

    public void b(Runnable task, Runnable onRejected) {
        try {
            executor.execute(task);
        } catch (RejectedExecutionException e) {
            onRejected.run();
        }
    }

    public static final class GlRenderer {
        public final AtomicBoolean a = new AtomicBoolean();
        public Thread c;
        public z0.f_2 l = z0.f_2.DEFAULT;
        public int m;
        public int activeTexture;

        public void l(int texture) {
            activeTexture = texture;
        }
    }
}
