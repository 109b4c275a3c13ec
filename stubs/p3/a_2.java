// Stand-in for the component (a_2) built from its five providers' values.
package p3;

import java.util.concurrent.Executor;

public final class a_2 {
    public final Executor executor;
    public final m3.e_2 ioScopeFactory;
    public final a4.c_2 processScopeFactory;
    public final r3.c_2 processStore;
    public final s3.c_2 coordinatorFactory;

    public a_2(Executor executor, m3.e_2 ioScopeFactory, a4.c_2 processScopeFactory, r3.c_2 processStore, s3.c_2 coordinatorFactory) {
        this.executor = executor;
        this.ioScopeFactory = ioScopeFactory;
        this.processScopeFactory = processScopeFactory;
        this.processStore = processStore;
        this.coordinatorFactory = coordinatorFactory;
    }
}
