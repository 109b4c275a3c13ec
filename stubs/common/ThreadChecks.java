// Stand-in for CameraX's Threads.checkMainThread().
package common;

import android.os.Looper;

public final class ThreadChecks {
    public static void checkMainThread() {
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            // No message, unlike CameraX.
            throw new IllegalStateException();
        }
    }
}
