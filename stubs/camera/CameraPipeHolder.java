// Stand-in for CameraX's camera-camera2-pipe config holder: its interop config.
package camera;

import interop.Camera2InteropCallbacks;

public final class CameraPipeHolder {
    public Camera2InteropCallbacks interopConfig;
}
