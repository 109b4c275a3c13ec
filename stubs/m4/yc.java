// Stand-in for CameraX's Preconditions.checkState (yc.f): fails with the message when the state is false.
package m4;

public final class yc {
    public static void f(String message, boolean state) {
        if (!state) throw new IllegalStateException(message);
    }
}
