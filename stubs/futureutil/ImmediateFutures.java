// Stand-in for CameraX's Futures.immediateFuture(null): a future already done with null.
package futureutil;

import listenable.ListenableResult;

public final class ImmediateFutures {
    public static final ListenableResult NULL_RESULT = new ListenableResult();

    static {
        NULL_RESULT.complete(null, null);
    }
}
