// Stand-in for androidx.concurrent's CallbackToFutureAdapter.Completer: completes its future.
package completer;

import listenable.ListenableResult;

public class FutureCompleter {
    public final ListenableResult future;

    public FutureCompleter(ListenableResult future) {
        this.future = future;
    }

    public boolean set(Object value) {
        return future.complete(value, null);
    }

    public boolean setException(Throwable error) {
        return future.complete(null, error);
    }
}
