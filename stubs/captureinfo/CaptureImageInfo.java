// Stand-in for CameraX's CameraCaptureResultImageInfo: image info carrying the capture result.
package captureinfo;

import camera.ImageMetadata;
import cameracore.CaptureMetadata;

public final class CaptureImageInfo implements ImageMetadata {
    public final CaptureMetadata captureResult;

    public CaptureImageInfo(CaptureMetadata captureResult) {
        this.captureResult = captureResult;
    }
}
