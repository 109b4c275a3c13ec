// Stand-in for CameraX's queued image reader: takes as many images as are pending.
package camera;

import cameracore.FrameReader;

public final class QueuedImageReader {
    public final Object lock = new Object();
    public int pendingCount;

    public void drainReader(FrameReader reader) {
        synchronized (lock) {
            while (pendingCount > 0) {
                if (reader.acquireLatestImage() == null) return;
                --pendingCount;
            }
        }
    }
}
