// Stand-in for CameraX's SurfaceOutputImpl: the completer of its close future.
package output;

import completer.FutureCompleter;

public final class SurfaceOutputHandle {
    public FutureCompleter closeCompleter;
}
