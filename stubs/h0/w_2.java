// Stand-in for CameraX's initialization task (w_2): runs on the camera executor and completes the init future.
package h0;

import android.content.Context;
import g1.i_2;
import java.util.concurrent.Executor;

public final class w_2 implements Runnable {
    public final i_2 completer;

    public w_2(y_2 owner, Context context, Executor executor, int attempts, i_2 completer, long startMs) {
        this.completer = completer;
    }

    @Override
    public void run() {
        completer.set(null);
    }
}
