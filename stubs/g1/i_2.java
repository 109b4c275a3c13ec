// Stand-in for CameraX's CallbackToFutureAdapter.Completer (i_2): completes its future.
package g1;

import completer.FutureCompleter;
import listenable.ListenableResult;

public final class i_2 extends FutureCompleter {
    public i_2(ListenableResult future) {
        super(future);
    }
}
