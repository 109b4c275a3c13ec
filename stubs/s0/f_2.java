// Stand-in for CameraX's futures (f_2): a future done once, and f() that chains a transform after one.
package s0;

import java.util.ArrayList;
import java.util.concurrent.Executor;

public final class f_2 {
    public boolean done;
    public Object value;
    public Throwable error;
    public final ArrayList<Runnable> listeners = new ArrayList<>();

    public static f_2 f(f_2 input, x0.h transform, Executor executor) {
        f_2 result = new f_2();
        input.a(executor, () -> {
            if (input.error != null) {
                result.complete(null, input.error);
                return;
            }
            f_2 output = transform.apply(input.value);
            output.a(Runnable::run, () -> result.complete(output.value, output.error));
        });
        return result;
    }

    public void a(Executor executor, Runnable listener) {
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
