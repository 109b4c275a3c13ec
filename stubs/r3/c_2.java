// Stand-in for the process store (c_2) a component is built from.
package r3;

public final class c_2 {
}
