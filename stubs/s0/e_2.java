// Stand-in for CameraX's future callback listener (e_2): passes the done future's outcome to the callback.
package s0;

public final class e_2 implements Runnable {
    public final f_2 future;
    public final o5.b0_2 callback;

    public e_2(int kind, f_2 future, o5.b0_2 callback) {
        this.future = future;
        this.callback = callback;
    }

    @Override
    public void run() {
        if (future.error != null) {
            callback.onFailure(future.error);
        } else {
            callback.onSuccess(future.value);
        }
    }
}
