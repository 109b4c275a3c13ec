/*
 * Holds a lock object, a list for queued items and an active flag that starts false; the
 * constructor rejects a null executor.
 */
package callbacks;

import java.util.ArrayList;
import java.util.concurrent.Executor;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class ExecutorTaskQueue {
    public final Object lock;
    public final ArrayList items;
    public boolean active;

    public ExecutorTaskQueue(Executor executor, Function0<Unit> reportFullyDrawn) {
        Intrinsics.checkNotNullParameter(executor, "executor");
        this.lock = new Object();
        this.items = new ArrayList();
    }
}
