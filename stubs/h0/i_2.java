// Stand-in for CameraX's output transformation info (i_2): size, crop, camera, rotation and mirroring.
package h0;

import android.graphics.Rect;
import android.util.Size;

public final class i_2 {
    public final Size size;
    public final Rect crop;
    public final n0.e0_2 camera;
    public final int rotation;
    public final boolean mirroring;

    public i_2(Size size, Rect crop, n0.e0_2 camera, int rotation, boolean mirroring) {
        this.size = size;
        this.crop = crop;
        this.camera = camera;
        this.rotation = rotation;
        this.mirroring = mirroring;
    }
}
