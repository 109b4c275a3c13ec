// Stand-in for the camera-camera2-pipe graph parameters (y_2).
package s;

public final class y_2 {
}
