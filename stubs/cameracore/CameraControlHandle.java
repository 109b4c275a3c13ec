// Stand-in for CameraX's CameraControl.
package cameracore;

public interface CameraControlHandle {
}
