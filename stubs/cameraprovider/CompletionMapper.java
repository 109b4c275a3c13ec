// Stand-in for a CameraX future transform function: maps a result.
package cameraprovider;

public interface CompletionMapper {
    Object map(Object value);
}
