// Stand-in for CameraX's futures (f_2): a future done once, and f() that chains a transform after one.
package s0;

import java.util.concurrent.Executor;

import listenable.ListenableResult;

public final class f_2 extends ListenableResult {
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
        addListener(executor, listener);
    }
}
