// Stand-in for CameraX's surface processor input info (l_2): d says whether the camera transform applies.
package h0;

public final class l_2 {
    public boolean d;
}
