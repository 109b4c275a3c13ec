// Stand-in for camera-camera2-pipe's camera device provider.
package device;

public final class CameraDeviceProvider {
}
