// Stand-in for a dependency provider (b_2): get() builds the value.
package n3;

public interface b_2 {
    Object get();
}
