// Stand-in for androidx.concurrent's CallbackToFutureAdapter: a future the resolver's completer completes.
package common;

import completer.CompleterResolver;
import completer.FutureCompleter;
import listenable.ListenableResult;

public final class FutureAdapters {
    public static ListenableResult fromResolver(CompleterResolver resolver) {
        ListenableResult future = new ListenableResult();
        resolver.attachCompleter(new FutureCompleter(future));
        return future;
    }
}
