// Stand-in for the camera-camera2-pipe graph config builder (j_2): a() builds the config.
package x;

import java.util.Map;

public interface j_2 {
    Object a(int operatingMode, n0.b2 mode, boolean flag, s.y_2 params, Object extra, Map sessionParameters, Map sessionTemplates);
}
