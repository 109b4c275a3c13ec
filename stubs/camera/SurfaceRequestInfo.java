// Stand-in for CameraX's SurfaceRequest: the wanted resolution; a provided surface is taken.
package camera;

import android.util.Size;
import android.view.Surface;
import java.util.concurrent.Executor;
import surfaces.SurfaceReleaseCallback;

public final class SurfaceRequestInfo {
    public final Size resolution;

    public SurfaceRequestInfo(Size resolution) {
        this.resolution = resolution;
    }

    public void provideSurface(Surface surface, Executor executor, SurfaceReleaseCallback callback) {
    }
}
