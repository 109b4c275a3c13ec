// Stand-in for CameraX's support check (s_2): c() is whether the characteristic says supported.
package a0;

public final class s_2 {
    public static boolean c(Object value) {
        return Boolean.TRUE.equals(value);
    }
}
