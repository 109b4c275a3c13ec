// Stand-in for CameraX's combination helpers: add a config and its pair, or append a combination and start the next.
package outline;

import configs.StreamConfigFactory;
import java.util.List;
import streams.StreamCombination;
import streams.StreamFormat;
import streams.StreamSize;

public final class CombinationOutlines {
    public static void addConfigPair(StreamCombination combination, StreamConfigFactory config, StreamFormat format, StreamSize size, long usage) {
        combination.add(config);
        combination.add(StreamConfigFactory.create(format, size, usage));
    }

    public static StreamCombination appendAndCreate(List<StreamCombination> list, StreamCombination combination) {
        list.add(combination);
        return new StreamCombination();
    }
}
