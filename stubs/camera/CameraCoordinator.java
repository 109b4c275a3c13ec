// Stand-in for CameraX's CameraCoordinator.
package camera;

public final class CameraCoordinator {
}
