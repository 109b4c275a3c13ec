// Stand-in for CameraX's ImageProxy: an acquired image with its info, closed when done.
package camera;

public interface CameraImage {
    ImageMetadata getImageInfo();

    void close();
}
