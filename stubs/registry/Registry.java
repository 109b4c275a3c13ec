// Stand-in for a CameraX registry: its kind.
package registry;

public final class Registry {
    public final int kind;

    public Registry(int kind) {
        this.kind = kind;
    }
}
