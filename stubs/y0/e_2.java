// Stand-in for CameraX's DualSurfaceProcessor (e_2): b() runs work on its GL executor.
package y0;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public final class e_2 {
    public final Executor executor;

    public e_2(Executor executor) {
        this.executor = executor;
    }

    public void b(Runnable task, Runnable onRejected) {
        try {
            executor.execute(task);
        } catch (RejectedExecutionException e) {
            onRejected.run();
        }
    }
}
