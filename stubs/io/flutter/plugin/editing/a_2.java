// Stand-in for the camera plugin's surface producer callback (a_2), made from its kind and target.
package io.flutter.plugin.editing;

import io.flutter.view.TextureRegistry;

public final class a_2 implements TextureRegistry.SurfaceProducer.Callback, n0.g1_2 {
    public a_2(int kind, Object target) {
    }
}
