// Stand-in for the device orientation values (g_2) the scanner reports.
package y5;

public enum g_2 {
    PORTRAIT_UP,
    LANDSCAPE_LEFT,
    PORTRAIT_DOWN,
    LANDSCAPE_RIGHT
}
