// Stand-in for CameraX's CameraRepository: the cameras, those releasing, and the deinit future.
package cameracore;

import completer.FutureCompleter;
import java.util.HashSet;
import java.util.LinkedHashMap;
import listenable.ListenableResult;

public final class CameraRegistry {
    public final Object lock = new Object();
    public final LinkedHashMap<String, CameraInternalHandle> cameras = new LinkedHashMap<>();
    public final HashSet<CameraInternalHandle> releasingCameras = new HashSet<>();
    public ListenableResult deinitFuture;
    public FutureCompleter deinitCompleter;
}
