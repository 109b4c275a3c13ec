// Stand-in for CameraPipe's thread config, made from the camera dispatcher and its flags.
package pipe;

import dispatch.ExecutorDispatcher;

public final class CameraExecutorWrapper {
    public CameraExecutorWrapper(ExecutorDispatcher dispatcher, int flags) {
    }
}
