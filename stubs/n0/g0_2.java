// Stand-in for CameraX's fallback task (g0_2) when the GL executor refuses work: there is nothing to do.
package n0;

public final class g0_2 implements Runnable {
    @Override
    public void run() {
    }
}
