// Stand-in for CameraX's Logger (k1_2): a() logs at debug level.
package m4;

import android.util.Log;

public final class k1_2 {
    public static void a(String tag, String message) {
        Log.d(tag, message);
    }
}
