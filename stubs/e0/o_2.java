// Stand-in for the item (o_2) queued on a batching channel.
package e0;

public final class o_2 {
}
