// Stand-in for a scope provider (c_2): get() gives the value.
package a4;

public interface c_2 {
    Object get();
}
