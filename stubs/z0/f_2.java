// Stand-in for CameraX's GL renderer input format (f_2).
package z0;

public enum f_2 {
    DEFAULT,
    YUV
}
