// Stand-in for CameraX's CameraX instance: the parts its shutdown reads.
package camera;

import cameracore.CameraRegistry;
import coroutines.TaskJob;
import java.util.concurrent.Executor;
import kotlin.Lazy;

public final class CameraRuntime {
    public TaskJob initTask;
    public Lazy<RotationMonitor> rotationMonitor;
    public CameraRegistry cameraRegistry;
    public Executor cameraExecutor;
}
