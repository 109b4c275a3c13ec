// Stand-in for CameraX's queued image reader: takes as many images as are pending.
package camera;

import cameracore.FrameReader;
import java.util.ArrayDeque;

public final class QueuedImageReader {
    public final Object lock = new Object();
    public int pendingCount;
    public final ArrayDeque<CameraImage> images = new ArrayDeque<>();

    public void drainReader(FrameReader reader) {
        synchronized (lock) {
            while (pendingCount > 0) {
                CameraImage image = reader.acquireLatestImage();
                if (image == null) return;
                --pendingCount;
                images.addLast(image);
            }
        }
    }
}
