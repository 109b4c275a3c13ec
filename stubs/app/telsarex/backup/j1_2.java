// Stand-in for CameraX's Camera2 camera info (j1_2): a holds its characteristics.
package app.telsarex.backup;

import java.util.HashMap;

public final class j1_2 {
    public final Characteristics a = new Characteristics();

    public static final class Characteristics {
        public final HashMap<Object, Object> values = new HashMap<>();

        public Object d(Object key) {
            return values.get(key);
        }
    }
}
