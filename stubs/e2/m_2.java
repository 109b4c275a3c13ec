// Stand-in for CameraX's GL renderer init task (m_2): completes the init future on the GL executor.
package e2;

public final class m_2 implements Runnable {
    public final g1.i_2 completer;

    public m_2(Object processor, h0.c0_2 dynamicRange, g1.i_2 completer) {
        this.completer = completer;
    }

    @Override
    public void run() {
        completer.set(null);
    }
}
