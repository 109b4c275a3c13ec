// Stand-in for a kotlinx.coroutines Job as CameraX uses it: completion handlers and cancel.
package coroutines;

import java.util.concurrent.CancellationException;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.Job;
import lambdas.FunctionAdapter;

public final class TaskJob {
    public final Job job;

    public TaskJob(Job job) {
        this.job = job;
    }

    @SuppressWarnings("unchecked")
    public void onCompletion(FunctionAdapter handler) {
        job.invokeOnCompletion((Function1) handler);
    }

    public void cancel() {
        job.cancel((CancellationException) null);
    }
}
