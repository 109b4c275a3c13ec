// Stand-in for CameraX's CameraCaptureResult: the 3A states of a frame.
package cameracore;

public interface CaptureMetadata {
    AfState getAfState();

    AeState getAeState();

    AwbState getAwbState();
}
