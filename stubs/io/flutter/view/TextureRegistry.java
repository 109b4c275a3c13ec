// Stand-in for Flutter's TextureRegistry: only the SurfaceProducer members the camera piece calls.
package io.flutter.view;

import android.view.Surface;

public interface TextureRegistry {
    interface SurfaceProducer {
        interface Callback {
        }

        void setCallback(Callback callback);

        void setSize(int width, int height);

        Surface getSurface();
    }
}
