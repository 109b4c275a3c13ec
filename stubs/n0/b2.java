// Stand-in for the CameraX session mode (b2): h is its operating mode.
package n0;

public final class b2 {
    public final int h;

    public b2(int h) {
        this.h = h;
    }
}
