// Stand-in for CameraX's CaptureNode.
package pipeline;

public final class ImageCaptureStage {
}
