// Stand-in for CameraX's GLUtils checks (i_2): d() the initialized state, c() the GL thread.
package z0;

import java.util.concurrent.atomic.AtomicBoolean;

public final class i_2 {
    public static void d(AtomicBoolean initialized, boolean expected) {
        if (initialized.get() != expected) {
            throw new IllegalStateException();
        }
    }

    public static void c(Thread glThread) {
        if (Thread.currentThread() != glThread) {
            throw new IllegalStateException();
        }
    }
}
