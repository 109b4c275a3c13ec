// Stand-in for a batch consumer (t_2): f() takes the items from the batch.
package e0;

import kotlin.collections.ArrayDeque;

public final class t_2 {
    public void f(ArrayDeque<Object> batch) {
        batch.clear();
    }
}
