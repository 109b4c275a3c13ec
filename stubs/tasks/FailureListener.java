// Stand-in for Play services' OnFailureListener.
package tasks;

public interface FailureListener {
    void onFailure(Exception error);
}
