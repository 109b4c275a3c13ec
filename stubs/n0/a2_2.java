// Stand-in for the CameraX check (a2_2) on whether a custom operating mode is set.
package n0;

public interface a2_2 {
    boolean c();
}
