// Stand-in for CameraX's CallbackToFutureAdapter.Resolver (j_2): takes the completer, returns a label.
package g1;

public interface j_2 {
    Object g(i_2 completer);
}
