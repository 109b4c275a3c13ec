// Stand-in for a coroutine job (p_2): e() adds a completion handler.
package k7;

import java.util.ArrayList;

public final class p_2 {
    public final ArrayList<l7.d_2> handlers = new ArrayList<>();

    public void e(l7.d_2 handler) {
        handlers.add(handler);
    }
}
