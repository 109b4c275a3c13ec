// Stand-in for camera-camera2-pipe's session config holder (e0_2): lazily computed parts.
package s;

import kotlin.Lazy;

public final class e0_2 {
    public Lazy<?> c;
    public Lazy<?> d;
    public Lazy<?> e;
    public Lazy<?> f;
}
