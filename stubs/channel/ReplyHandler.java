// Stand-in for Flutter's BinaryMessenger reply callback as the key event channel uses it.
package channel;

public interface ReplyHandler {
    void reply(Object reply);
}
