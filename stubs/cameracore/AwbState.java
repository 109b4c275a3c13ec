// Stand-in for CameraX's auto-white-balance state: the state the frame collector checks for.
package cameracore;

public enum AwbState {
    CONVERGED
}
