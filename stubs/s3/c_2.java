// Stand-in for the coordinator factory (c_2) a component is built from.
package s3;

public final class c_2 {
}
