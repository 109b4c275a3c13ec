// Stand-in for CameraPipe's thread config: the camera dispatcher and its flags.
package pipe;

import dispatch.ExecutorDispatcher;

public final class CameraExecutorWrapper {
    public final ExecutorDispatcher dispatcher;
    public final int flags;

    public CameraExecutorWrapper(ExecutorDispatcher dispatcher, int flags) {
        this.dispatcher = dispatcher;
        this.flags = flags;
    }
}
