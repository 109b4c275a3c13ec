// Stand-in for a CameraX registry, made from its kind.
package registry;

public final class Registry {
    public Registry(int kind) {
    }
}
