// Stand-in for CameraX's output surface callback (b0_2): holds the outcome it is given.
package o5;

public final class b0_2 {
    public Object output;
    public Throwable failure;

    public b0_2(Object owner, Object edge, int kind, boolean flag) {
    }

    public void onSuccess(Object output) {
        this.output = output;
    }

    public void onFailure(Throwable failure) {
        this.failure = failure;
    }
}
