// Stand-in for CameraX's auto-exposure state: the state the frame collector checks for.
package cameracore;

public enum AeState {
    CONVERGED
}
