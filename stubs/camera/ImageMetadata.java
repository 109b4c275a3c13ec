// Stand-in for CameraX's ImageInfo: the metadata an acquired image carries.
package camera;

public interface ImageMetadata {
}
