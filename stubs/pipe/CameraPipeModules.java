// Stand-in for CameraPipe's modules, made from device provider, interop callbacks and init options.
package pipe;

import device.CameraDeviceProvider;
import interop.Camera2InteropCallbacks;
import options.CameraInitOptions;

public final class CameraPipeModules {
    public CameraPipeModules(CameraDeviceProvider deviceProvider, Camera2InteropCallbacks interopCallbacks, CameraInitOptions options) {
    }
}
