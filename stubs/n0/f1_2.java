// Stand-in for a CameraX consumer (f1_2) that takes one item.
package n0;

public interface f1_2 {
    void b(g1_2 item);
}
