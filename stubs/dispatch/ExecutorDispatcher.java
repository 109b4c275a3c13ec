// Stand-in for a coroutine dispatcher over an executor (kotlinx's Executor.asCoroutineDispatcher).
package dispatch;

import java.util.concurrent.Executor;

public final class ExecutorDispatcher {
    public ExecutorDispatcher(Executor executor) {
    }
}
