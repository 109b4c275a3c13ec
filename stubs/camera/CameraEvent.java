// Stand-in for a CameraX camera state event: the value a CameraEventListener receives.
package camera;

public interface CameraEvent {
}
