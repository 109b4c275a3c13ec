// Stand-in for CameraX's CameraFactoryAdapter (a_2): built from its parameters.
package w;

import adapter.CameraAdapterParams;

public final class a_2 {
    public a_2(CameraAdapterParams params) {
    }
}
