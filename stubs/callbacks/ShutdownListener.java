// Stand-in for CameraX's shutdown listeners: kind 27 marks a camera released, any other kind completes the completer.
package callbacks;

import cameracore.CameraRegistry;
import completer.FutureCompleter;

public final class ShutdownListener implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    public ShutdownListener(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        if (kind == 27) {
            CameraRegistry registry = (CameraRegistry) first;
            FutureCompleter done = null;
            synchronized (registry.lock) {
                registry.releasingCameras.remove(second);
                if (registry.releasingCameras.isEmpty() && registry.deinitCompleter != null) {
                    done = registry.deinitCompleter;
                    registry.deinitCompleter = null;
                    registry.deinitFuture = null;
                }
            }
            if (done != null) done.set(null);
            return;
        }
        ((FutureCompleter) second).set(null);
    }
}
