// Stand-in for camera-camera2-pipe's camera presence source: its scope and the data it fetches.
package camerapipe;

import kotlinx.coroutines.CoroutineScope;

public final class CameraPresenceSource {
    public CoroutineScope scope;
    public Object data;
}
