// Stand-in for CameraX's session config (j_2): i is its template type, a the characteristic key it needs.
package a0;

public final class j_2 {
    public int i;
    public Object a;
}
