// Stand-in for the surface provider's release callback: releases the surface once the camera is done with it.
package surfaces;

import android.view.Surface;
import java.util.function.Consumer;

public final class SurfaceReleaseCallback implements Consumer<Object> {
    public final Surface surface;

    public SurfaceReleaseCallback(int kind, Surface surface) {
        this.surface = surface;
    }

    @Override
    public void accept(Object result) {
        surface.release();
    }
}
