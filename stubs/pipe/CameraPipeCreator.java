// Stand-in for CameraPipe's factory: creates the pipe from its parameters.
package pipe;

public final class CameraPipeCreator {
    public static CameraPipe create(CameraPipeParams params) {
        return new CameraPipe(params);
    }
}
