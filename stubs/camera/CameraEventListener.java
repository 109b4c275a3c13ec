// Stand-in for a CameraX camera state observer: receives each camera event.
package camera;

public interface CameraEventListener {
    void onEvent(CameraEvent event);
}
