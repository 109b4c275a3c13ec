// Stand-in for CameraX's OutputConfig (l_2): made from surface, shared surfaces, mirror mode, group id, dynamic range.
package n0;

import java.util.List;

public final class l_2 {
    public l_2(w0_2 surface, List<w0_2> sharedSurfaces, int mirrorMode, int surfaceGroupId, h0.c0_2 dynamicRange) {
    }
}
