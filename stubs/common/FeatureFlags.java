// Stand-in for CameraX's Logger: debug and warning logs, and whether errors are logged.
package common;

import android.util.Log;

public final class FeatureFlags {
    public static void logDebug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logWarning(String tag, String message) {
        Log.w(tag, message);
    }

    public static boolean errorsEnabled() {
        return Log.isLoggable("CXCP", Log.ERROR);
    }
}
