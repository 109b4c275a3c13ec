// Stand-in for the owner (o_2) of a capture session.
package d0;

public final class o_2 {
}
