// Stand-in for CameraX's Futures.propagate: completes the completer with the source's outcome.
package futureutil;

import completer.FutureCompleter;
import java.util.concurrent.Executor;
import listenable.ListenableResult;

public final class FuturePropagation {
    public static void propagate(boolean propagateCancellation, ListenableResult source, FutureCompleter completer, Executor executor) {
        // propagateCancellation is ignored; CameraX's version forwards cancellation to source.
        source.addListener(executor, () -> {
            if (source.error != null) {
                completer.setException(source.error);
            } else {
                completer.set(source.value);
            }
        });
    }
}
