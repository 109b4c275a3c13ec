// Stand-in for CameraX's SurfaceConfig.ConfigType: the formats the tables use.
package streams;

public enum StreamFormat {
    PRIV,
    YUV
}
