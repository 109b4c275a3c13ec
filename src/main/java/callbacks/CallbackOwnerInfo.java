/*
 * Value key pairing a back callback with its lifecycle owner, which may be null. Equality and
 * hashing use both fields, so the same callback under two owners gives two distinct keys.
 */
package callbacks;

import androidx.lifecycle.LifecycleOwner;

import kotlin.jvm.internal.Intrinsics;

import navigation.BackCallback;

public final class CallbackOwnerInfo {

    public final BackCallback callback;
    public final Object owner;

    public CallbackOwnerInfo(LifecycleOwner owner, BackCallback callback) {
        // Only the callback is required non-null; the owner is stored without a check.
        Intrinsics.checkNotNullParameter(callback, "callback");
        this.callback = callback;
        this.owner = owner;
    }

    @Override
    public final boolean equals(final Object o) {
        if (this != o) {
            if (!(o instanceof CallbackOwnerInfo)) return false;
            final CallbackOwnerInfo onBackPressedCallbackInfo = (CallbackOwnerInfo)o;
            // Both fields use null-tolerant equality, so two infos with null owners and equal
            // callbacks are equal.
            if (!Intrinsics.areEqual(this.callback, onBackPressedCallbackInfo.callback) || !Intrinsics.areEqual(this.owner, onBackPressedCallbackInfo.owner)) return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // With owner hash 7 and callback hash 2 this gives 7 + 2 * 31 = 69; a null owner hashes as 0.
        return (this.owner == null ? 0 : this.owner.hashCode()) + (this.callback.hashCode() * 31);
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder("OnBackPressedCallbackInfo(callback=");
        sb.append(this.callback);
        sb.append(", owner=");
        sb.append(this.owner);
        sb.append(")");
        return sb.toString();
    }
}
