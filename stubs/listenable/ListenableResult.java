// Stand-in for Guava's ListenableFuture as CameraX uses it: done once, listeners run on their executors.
package listenable;

import java.util.ArrayList;
import java.util.concurrent.Executor;

/**
 * Unlike Guava's ListenableFuture, a Future, this stub offers no get, cancel or isDone; callers
 * read its fields.
 */
public class ListenableResult {
    public boolean done;
    public Object value;
    public Throwable error;
    public final ArrayList<Runnable> listeners = new ArrayList<>();

    public void addListener(Executor executor, Runnable listener) {
        Runnable task = () -> executor.execute(listener);
        synchronized (this) {
            if (!done) {
                listeners.add(task);
                return;
            }
        }
        task.run();
    }

    public boolean complete(Object value, Throwable error) {
        ArrayList<Runnable> ready;
        synchronized (this) {
            if (done) return false;
            done = true;
            this.value = value;
            this.error = error;
            ready = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (Runnable task : ready) task.run();
        return true;
    }
}
