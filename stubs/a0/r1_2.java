// Stand-in for CameraX's quirks (r1_2).
package a0;

public final class r1_2 {
}
