// Stand-in for CameraPipe's init options.
package options;

public final class CameraInitOptions {
}
