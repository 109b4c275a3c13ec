// Stand-in for CameraX's CameraXExecutors.mainThreadExecutor() (pc.d): posts to the main looper.
package m4;

import android.os.Handler;
import android.os.Looper;
import java.util.concurrent.Executor;

public final class pc {
    public static Executor d() {
        return new Handler(Looper.getMainLooper())::post;
    }
}
