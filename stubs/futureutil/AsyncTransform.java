// Stand-in for CameraX's AsyncFunction: maps a value to a future.
package futureutil;

import listenable.ListenableResult;

public interface AsyncTransform {
    ListenableResult apply(Object value);
}
