// Stand-in for CameraX's default value holder.
package defaults;

public final class DefaultProvider {
}
