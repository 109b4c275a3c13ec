// Stand-in for a CameraX item (u1_2) that a consumer (n0.f1_2) takes.
package h0;

public final class u1_2 implements n0.g1_2 {
}
