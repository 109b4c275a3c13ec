/*
 * Tracks one back callback's place in a back dispatcher. Its effective enabled state combines a
 * caller-set pending flag with the callback's own flag. Once the cancellable link is set, cancel
 * removes the registration from both the link and the dispatcher, and either method refreshes the
 * dispatcher after a change.
 */
package callbacks;

import dispatch.BackDispatcher;

import handlers.DispatcherLink;

import java.util.LinkedHashSet;

import kotlin.jvm.internal.Intrinsics;

import navigation.BackCallback;

public final class BackPressedRegistration {
    public final BackCallback callback;
    public DispatcherLink cancellable;
    public boolean enabled;
    public final CallbackOwnerInfo info;
    /**
     * Starts true, so until updateEnabled runs the effective state follows only the callback's
     * flag.
     */
    public boolean pendingEnabled;

    public BackPressedRegistration(BackCallback callback, final CallbackOwnerInfo info) {
        Intrinsics.checkNotNullParameter(callback, "onBackPressedCallback");
        this.info = info;
        this.enabled = callback.enabled;
        this.callback = callback;
        this.pendingEnabled = true;
    }

    public final void cancel() {
        final DispatcherLink cancellable = (DispatcherLink)this.cancellable;
        // A registration that was never linked, or was already removed from the link's set, is
        // left untouched, so a second cancel does nothing.
        if (cancellable != null && ((LinkedHashSet)cancellable.registrations).remove(this)) {
            final BackDispatcher manager = (BackDispatcher)cancellable.dispatcher;

            if (this.equals(manager.inProgressRegistration)) {
                // Only progress state -1 calls handleCancelled, but the dispatcher's in-progress
                // fields are always reset.
                if (manager.progressState == -1) {
                    this.callback.handleCancelled();
                }
                manager.inProgressRegistration = null;
                manager.progressState = 0;
                manager.progressEvent = null;
            }
            manager.registrations.remove(this);
            manager.activeRegistrations.remove(this);
            this.cancellable = null;
            manager.refreshEnabledState();
        }
    }

    public final void updateEnabled(final boolean pendingEnabled) {
        this.pendingEnabled = pendingEnabled;
        // For example, pending true with a disabled callback gives false, and the dispatcher
        // refreshes only when this result changes.
        final boolean enabled = pendingEnabled && this.callback.enabled;
        if (this.enabled != enabled) {
            this.enabled = enabled;
            final DispatcherLink cancellable = (DispatcherLink)this.cancellable;
            if (cancellable != null) {
                final BackDispatcher manager = (BackDispatcher)cancellable.dispatcher;
                if (manager != null) manager.refreshEnabledState();
            }
        }
    }
}
