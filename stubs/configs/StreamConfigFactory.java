// Stand-in for CameraX's SurfaceConfig, made by create() from format, size and use case.
package configs;

import streams.StreamFormat;
import streams.StreamSize;

public final class StreamConfigFactory {
    private StreamConfigFactory() {
    }

    public static StreamConfigFactory create(StreamFormat format, StreamSize size, long usage) {
        return new StreamConfigFactory();
    }
}
