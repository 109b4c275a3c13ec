// Stand-in for CameraX's Preview.SurfaceProvider: answers a surface request.
package camera;

public interface SurfaceRequestListener {
    void onSurfaceRequested(SurfaceRequestInfo request);
}
