// Stand-in for the component (a_2) built from its five providers' values.
package p3;

import java.util.concurrent.Executor;

public final class a_2 {
    public a_2(Executor executor, m3.e_2 ioScopeFactory, a4.c_2 processScopeFactory, r3.c_2 processStore, s3.c_2 coordinatorFactory) {
    }
}
