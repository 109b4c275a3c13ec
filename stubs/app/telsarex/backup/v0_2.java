// Stand-in for CameraX's processing capture session (v0_2): holds what it was created with.
package app.telsarex.backup;

import java.util.Map;

public final class v0_2 {
    public final m1_2 session;
    public final d0.o_2 sessionOwner;
    public final int templateType;
    public final Map<?, ?> streamToSurfaceMap;
    public final Map<?, ?> outputToSurfaceMap;
    public final e0.g0_2 processor;
    public final a0.r1_2 quirks;
    public final boolean supported;

    public v0_2(m1_2 session, d0.o_2 sessionOwner, int templateType, Map<?, ?> streamToSurfaceMap,
            Map<?, ?> outputToSurfaceMap, e0.g0_2 processor, a0.r1_2 quirks, boolean supported) {
        this.session = session;
        this.sessionOwner = sessionOwner;
        this.templateType = templateType;
        this.streamToSurfaceMap = streamToSurfaceMap;
        this.outputToSurfaceMap = outputToSurfaceMap;
        this.processor = processor;
        this.quirks = quirks;
        this.supported = supported;
    }
}
