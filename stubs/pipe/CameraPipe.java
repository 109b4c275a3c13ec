// Stand-in for camera-camera2-pipe's CameraPipe, made from its construction parameters.
package pipe;

public final class CameraPipe {
    public CameraPipe(CameraPipeParams params) {
    }
}
