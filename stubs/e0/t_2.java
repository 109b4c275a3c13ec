// Stand-in for a batch consumer (t_2): f() takes the items from the batch.
package e0;

import java.util.ArrayList;
import kotlin.collections.ArrayDeque;

public final class t_2 {
    public final ArrayList<Object> taken = new ArrayList<>();

    public void f(ArrayDeque<Object> batch) {
        while (!batch.isEmpty()) {
            taken.add(batch.removeFirst());
        }
    }
}
