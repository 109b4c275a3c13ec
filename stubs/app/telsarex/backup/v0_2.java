// Stand-in for CameraX's processing capture session (v0_2): made from its session's parts.
package app.telsarex.backup;

import java.util.Map;

public final class v0_2 {
    public v0_2(m1_2 session, d0.o_2 sessionOwner, int templateType, Map<?, ?> streamToSurfaceMap,
            Map<?, ?> outputToSurfaceMap, e0.g0_2 processor, a0.r1_2 quirks, boolean supported) {
    }
}
