// Stand-in for CameraX's Camera: its control.
package cameraprovider;

import cameracore.CameraControlHandle;

public interface BoundCamera {
    CameraControlHandle getCameraControl();
}
