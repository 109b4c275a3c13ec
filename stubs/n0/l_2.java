// Stand-in for CameraX's OutputConfig (l_2): surface, shared surfaces, mirror mode, group id, dynamic range.
package n0;

import java.util.List;

public final class l_2 {
    public final w0_2 surface;
    public final List<w0_2> sharedSurfaces;
    public final int mirrorMode;
    public final int surfaceGroupId;
    public final h0.c0_2 dynamicRange;

    public l_2(w0_2 surface, List<w0_2> sharedSurfaces, int mirrorMode, int surfaceGroupId, h0.c0_2 dynamicRange) {
        this.surface = surface;
        this.sharedSurfaces = sharedSurfaces;
        this.mirrorMode = mirrorMode;
        this.surfaceGroupId = surfaceGroupId;
        this.dynamicRange = dynamicRange;
    }
}
