// Stand-in for camera-camera2-pipe's frame collector: the ring buffer it fills.
package camerapipe;

import queues.FrameRingBuffer;

public final class FocusedFrameCollector {
    public final FrameRingBuffer ringBuffer = new FrameRingBuffer();
}
