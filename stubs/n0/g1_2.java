// Stand-in for the item type a CameraX consumer (f1_2) takes.
package n0;

public interface g1_2 {
}
