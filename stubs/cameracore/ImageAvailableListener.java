// Stand-in for CameraX's ImageReaderProxy.OnImageAvailableListener.
package cameracore;

public interface ImageAvailableListener {
    void onImageAvailable(FrameReader reader);
}
