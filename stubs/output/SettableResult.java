// Stand-in for CameraX's SettableFuture: the completer behind it.
package output;

import completer.FutureCompleter;

public final class SettableResult {
    public FutureCompleter completer;
}
