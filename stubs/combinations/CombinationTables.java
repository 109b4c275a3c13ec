// Stand-in for CameraX's guaranteed stream tables: the format pairs, and forSizes() that builds them at two sizes.
package combinations;

import configs.StreamConfigFactory;
import java.util.ArrayList;
import java.util.List;
import streams.StreamCombination;
import streams.StreamFormat;
import streams.StreamSize;
import streams.StreamUsages;

/**
 * Only two format pairs here, unlike CameraX's guaranteed tables, which list many more
 * combinations.
 */
public final class CombinationTables {
    public static final StreamFormat[][] tables = {
        {StreamFormat.PRIV, StreamFormat.PRIV},
        {StreamFormat.PRIV, StreamFormat.YUV},
    };

    public static List<StreamCombination> forSizes(StreamSize first, StreamSize second) {
        ArrayList<StreamCombination> list = new ArrayList<>();
        for (StreamFormat[] pair : tables) {
            StreamCombination combination = new StreamCombination();
            combination.add(StreamConfigFactory.create(pair[0], first, StreamUsages.standard));
            combination.add(StreamConfigFactory.create(pair[1], second, StreamUsages.standard));
            list.add(combination);
        }
        return list;
    }
}
