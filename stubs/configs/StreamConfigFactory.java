// Stand-in for CameraX's SurfaceConfig: format, size and use case, made by create().
package configs;

import streams.StreamFormat;
import streams.StreamSize;

public final class StreamConfigFactory {
    public final StreamFormat format;
    public final StreamSize size;
    public final long usage;

    private StreamConfigFactory(StreamFormat format, StreamSize size, long usage) {
        this.format = format;
        this.size = size;
        this.usage = usage;
    }

    public static StreamConfigFactory create(StreamFormat format, StreamSize size, long usage) {
        return new StreamConfigFactory(format, size, usage);
    }
}
