// Stand-in for a CameraX mode holder, made from its mode.
package modes;

public final class ModeState {
    public ModeState(int mode) {
    }
}
