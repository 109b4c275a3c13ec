// Stand-in for CameraX's stream use case values: standard is the default use case.
package streams;

public final class StreamUsages {
    public static final long standard = 0L;
}
