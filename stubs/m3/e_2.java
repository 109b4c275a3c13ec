// Stand-in for the I/O scope factory (e_2) a component is built from.
package m3;

public final class e_2 {
}
