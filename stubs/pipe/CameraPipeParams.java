// Stand-in for CameraPipe.Config: context, threads and modules.
package pipe;

import android.content.Context;

public final class CameraPipeParams {
    public final Context context;
    public final CameraExecutorWrapper threads;
    public final CameraPipeModules modules;

    public CameraPipeParams(Context context, CameraExecutorWrapper threads, CameraPipeModules modules) {
        this.context = context;
        this.threads = threads;
        this.modules = modules;
    }
}
