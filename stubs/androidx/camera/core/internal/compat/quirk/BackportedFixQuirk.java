// Stand-in for CameraX's BackportedFixQuirk: a is its shared instance.
package androidx.camera.core.internal.compat.quirk;

public final class BackportedFixQuirk {
    public static final BackportedFixQuirk a = new BackportedFixQuirk();
}
