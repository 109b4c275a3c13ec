// Stand-in for CameraX's auto-focus state: the states the frame collector checks for.
package cameracore;

public enum AfState {
    LOCKED_FOCUSED,
    PASSIVE_FOCUSED
}
