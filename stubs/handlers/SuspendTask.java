// Stand-in for camera-camera2-pipe's fetch coroutine body: hands the presence source's data to the completer.
package handlers;

import camerapipe.CameraPresenceSource;
import completer.FutureCompleter;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class SuspendTask implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    public final Object first;
    public final Object second;

    public SuspendTask(Object first, Object second, Continuation<?> continuation, int kind) {
        this.first = first;
        this.second = second;
    }

    /**
     * Runs at once and ignores the continuation, unlike a Kotlin suspend lambda, which can suspend
     * and resume through it.
     */
    @Override
    public Object invoke(CoroutineScope scope, Continuation<? super Unit> continuation) {
        ((FutureCompleter) second).set(((CameraPresenceSource) first).data);
        return Unit.INSTANCE;
    }
}
