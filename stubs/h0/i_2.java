// Stand-in for CameraX's output transformation info (i_2): made from size, crop, camera, rotation and mirroring.
package h0;

import android.graphics.Rect;
import android.util.Size;

public final class i_2 {
    public i_2(Size size, Rect crop, n0.e0_2 camera, int rotation, boolean mirroring) {
    }
}
