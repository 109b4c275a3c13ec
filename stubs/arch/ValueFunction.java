// Stand-in for androidx.arch.core's Function as CameraX calls it: maps one value to another.
package arch;

public interface ValueFunction {
    Object applyValue(Object value);
}
