// Stand-in for CameraX's CameraX instance (y_2): d is its camera executor.
package h0;

import java.util.concurrent.Executor;

public final class y_2 {
    public final Executor d;

    public y_2(Executor d) {
        this.d = d;
    }
}
