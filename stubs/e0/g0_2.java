// Stand-in for CameraX's session processor (g0_2).
package e0;

public final class g0_2 {
}
