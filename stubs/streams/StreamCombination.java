// Stand-in for CameraX's SurfaceCombination: a list of stream configs.
package streams;

import configs.StreamConfigFactory;
import java.util.ArrayList;

public final class StreamCombination extends ArrayList<StreamConfigFactory> {
}
