// Stand-in for CameraX's backported fix registry.
package fixes;

public final class FixRegistry {
}
