// Stand-in for CameraX's camera-camera2-pipe settings.
package settings;

public final class CameraSettings {
}
