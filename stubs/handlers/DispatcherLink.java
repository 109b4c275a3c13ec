// Stand-in for androidx.activity's callback cancellable: the dispatcher and the registrations it links.
package handlers;

import dispatch.BackDispatcher;
import java.util.LinkedHashSet;

public final class DispatcherLink {
    public final LinkedHashSet<Object> registrations = new LinkedHashSet<>();
    public BackDispatcher dispatcher;
}
