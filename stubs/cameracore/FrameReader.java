// Stand-in for CameraX's ImageReaderProxy: hands out the latest image.
package cameracore;

import camera.CameraImage;

public interface FrameReader {
    CameraImage acquireLatestImage();
}
