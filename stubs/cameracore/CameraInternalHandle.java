// Stand-in for CameraX's CameraInternal: a camera that can be released.
package cameracore;

import listenable.ListenableResult;

public interface CameraInternalHandle {
    ListenableResult release();
}
