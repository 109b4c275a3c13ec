// Stand-in for camera-camera2-pipe's image ring buffer: frames newest first under a lock.
package queues;

import camera.CameraImage;
import java.util.ArrayDeque;
import listeners.FrameDiscardListener;

public final class FrameRingBuffer {
    public final Object lock = new Object();
    public final ArrayDeque<CameraImage> frames = new ArrayDeque<>();
    public FrameDiscardListener discardListener;

    public CameraImage removeOldest() {
        return frames.pollLast();
    }
}
