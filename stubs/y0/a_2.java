// Stand-in for CameraX's dual out config (a_2): the primary (a) and secondary (b) output configs.
package y0;

import android.graphics.Rect;

public final class a_2 {
    public final Out a = new Out();
    public final Out b = new Out();

    public static final class Out {
        public int c;
        public Rect d;
        public int f;
        public boolean g;
    }
}
