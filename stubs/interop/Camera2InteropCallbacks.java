// Stand-in for CameraX's Camera2 interop config: its device provider and interop callbacks.
package interop;

public final class Camera2InteropCallbacks {
    public Object deviceProvider;
    public Object interopCallbacks;
}
