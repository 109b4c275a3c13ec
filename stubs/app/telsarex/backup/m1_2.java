// Stand-in for CameraX's capture session (m1_2) a session config is created for.
package app.telsarex.backup;

public final class m1_2 {
}
