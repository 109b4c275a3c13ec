// Stand-in for Flutter's key event responder callback: told whether the framework handled the key.
package pipeline;

public interface KeyEventResponder {
    void onHandled(boolean handled);
}
