// Stand-in for a CameraX mode holder: its mode.
package modes;

public final class ModeState {
    public final int mode;

    public ModeState(int mode) {
        this.mode = mode;
    }
}
