// Stand-in for a coroutine job (p_2): e() takes a completion handler.
package k7;

public final class p_2 {
    public void e(l7.d_2 handler) {
    }
}
