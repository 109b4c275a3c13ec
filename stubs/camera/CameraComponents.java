// Stand-in for CameraX's camera-camera2-pipe app components: the pipe, coordinator and settings.
package camera;

import kotlin.Lazy;
import settings.CameraSettings;

public final class CameraComponents {
    public Lazy<?> cameraPipe;
    public CameraCoordinator coordinator;
    public CameraSettings settings;
}
