// Stand-in for a dependency provider (a_2): get() gives the value.
package k6;

public interface a_2 {
    Object get();
}
