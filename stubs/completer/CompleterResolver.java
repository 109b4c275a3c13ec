// Stand-in for androidx.concurrent's CallbackToFutureAdapter.Resolver.
package completer;

public interface CompleterResolver {
    Object attachCompleter(FutureCompleter completer);
}
