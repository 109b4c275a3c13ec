// Stand-in for CameraX's SurfaceRequest: the wanted resolution, and the surface once provided.
package camera;

import android.util.Size;
import android.view.Surface;
import java.util.concurrent.Executor;
import surfaces.SurfaceReleaseCallback;

public final class SurfaceRequestInfo {
    public final Size resolution;
    public Surface surface;
    public Executor releaseExecutor;
    public SurfaceReleaseCallback releaseCallback;

    public SurfaceRequestInfo(Size resolution) {
        this.resolution = resolution;
    }

    public void provideSurface(Surface surface, Executor executor, SurfaceReleaseCallback callback) {
        this.surface = surface;
        this.releaseExecutor = executor;
        this.releaseCallback = callback;
    }
}
