// Stand-in for the CameraFactoryAdapter's parameters.
package adapter;

import android.content.Context;
import camera.CameraCoordinator;
import executors.ExecutorHolder;
import interop.Camera2InteropCallbacks;
import pipe.CameraPipe;
import settings.CameraSettings;

public final class CameraAdapterParams {
    public Context context;
    public ExecutorHolder executorHolder;
    public CameraPipe cameraPipe;
    public Camera2InteropCallbacks interopCallbacks;
    public CameraCoordinator coordinator;
    public CameraSettings settings;
}
