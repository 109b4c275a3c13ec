// Stand-in for camera-camera2-pipe's frame discard listener.
package listeners;

public interface FrameDiscardListener {
}
