// Stand-in for CameraX's Threads.checkMainThread() (kc.a).
package m4;

import android.os.Looper;

public final class kc {
    public static void a() {
        // Throws without a message, unlike CameraX, whose check names the main-thread requirement.
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            throw new IllegalStateException();
        }
    }
}
