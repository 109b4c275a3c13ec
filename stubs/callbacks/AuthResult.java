// Stand-in for androidx.activity's report-fully-drawn callback, the function ExecutorTaskQueue takes.
package callbacks;

public interface AuthResult {
}
