// Stand-in for camera-camera2-pipe's CameraPipe: holds its construction parameters.
package pipe;

public final class CameraPipe {
    public final CameraPipeParams params;

    public CameraPipe(CameraPipeParams params) {
        this.params = params;
    }
}
