// Stand-in for Flutter's EventChannel.StreamHandler (h): the sink arrives on listen, leaves on cancel.
package z5;

public interface h {
    void setCallback(g_2 callback);

    void onCancel();
}
