// Stand-in for the zoom part of CameraX's CameraControl.
package cameracore;

public interface ZoomableControl extends CameraControlHandle {
    void setZoomRatio(float ratio);
}
