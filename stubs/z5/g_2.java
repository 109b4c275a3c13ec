// Stand-in for Flutter's EventChannel.EventSink (g_2).
package z5;

public interface g_2 {
}
