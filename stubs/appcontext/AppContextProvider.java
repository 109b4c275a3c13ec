// Stand-in for CameraX's ContextUtil.getPersistentApplicationContext.
package appcontext;

import android.content.Context;

public final class AppContextProvider {
    public static Context persistentContext(Context context) {
        // This stub drops any attribution tag of the given context, which CameraX carries over on
        // API 30 and up.
        Context application = context.getApplicationContext();
        return application != null ? application : context;
    }
}
