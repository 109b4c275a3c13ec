// Stand-in for CameraX's CameraXExecutors.directExecutor(): runs each task at once on the caller.
package common;

import java.util.concurrent.Executor;

public final class InlineExecutors {
    public static Executor direct() {
        return Runnable::run;
    }
}
