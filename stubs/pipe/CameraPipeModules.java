// Stand-in for CameraPipe's modules: device provider, interop callbacks and init options.
package pipe;

import device.CameraDeviceProvider;
import interop.Camera2InteropCallbacks;
import options.CameraInitOptions;

public final class CameraPipeModules {
    public final CameraDeviceProvider deviceProvider;
    public final Camera2InteropCallbacks interopCallbacks;
    public final CameraInitOptions options;

    public CameraPipeModules(CameraDeviceProvider deviceProvider, Camera2InteropCallbacks interopCallbacks, CameraInitOptions options) {
        this.deviceProvider = deviceProvider;
        this.interopCallbacks = interopCallbacks;
        this.options = options;
    }
}
