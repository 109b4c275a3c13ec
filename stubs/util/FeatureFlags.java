// Stand-in for camera-camera2-pipe's log check: whether a tag logs at debug level.
package util;

import android.util.Log;

public final class FeatureFlags {
    public static boolean isLoggable(String tag) {
        return Log.isLoggable(tag, Log.DEBUG);
    }
}
