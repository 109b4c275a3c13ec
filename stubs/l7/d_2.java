// Stand-in for a job completion handler (d_2), made from its kind, completer and job.
package l7;

public final class d_2 {
    public d_2(int kind, g1.i_2 completer, k7.p_2 job) {
    }
}
