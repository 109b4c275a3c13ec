// Stand-in for CameraX's CameraInternal (e0_2).
package n0;

public interface e0_2 {
}
