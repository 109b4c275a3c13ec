// Stand-in for CameraX's display rotation monitor: an orientation listener and its listeners.
package camera;

import android.view.OrientationEventListener;
import java.util.LinkedHashMap;

public final class RotationMonitor {
    public final Object lock = new Object();
    public OrientationEventListener orientationListener;
    public final LinkedHashMap<Object, Object> listeners = new LinkedHashMap<>();
    public int lastRotation = -1;
}
