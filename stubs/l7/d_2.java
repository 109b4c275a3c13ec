// Stand-in for a job completion handler (d_2): holds its kind, completer and job.
package l7;

public final class d_2 {
    public final int kind;
    public final g1.i_2 completer;
    public final k7.p_2 job;

    public d_2(int kind, g1.i_2 completer, k7.p_2 job) {
        this.kind = kind;
        this.completer = completer;
        this.job = job;
    }
}
