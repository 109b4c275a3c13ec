// Stand-in for CameraPipe.Config, made from context, threads and modules.
package pipe;

import android.content.Context;

public final class CameraPipeParams {
    public CameraPipeParams(Context context, CameraExecutorWrapper threads, CameraPipeModules modules) {
    }
}
