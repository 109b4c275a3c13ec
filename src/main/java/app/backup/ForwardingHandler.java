package app.backup;

import com.eldezo.noko.MainActivity;

/**
 * Passes channel calls on to a {@link DeviceAuthorizer}.
 */
public final class ForwardingHandler implements z5.n_2 {
    public final int kind;
    public final DeviceAuthorizer delegate;

    public ForwardingHandler(DeviceAuthorizer deviceAuthorizer, int kind) {
        this.kind = kind;
        this.delegate = deviceAuthorizer;
    }

    /**
     * Both kinds forward the call and result unchanged to the delegate, so kind has no effect on
     * behaviour.
     */
    @Override
    public final void r(z5.m_2 call, f5.f_2 result) {
        switch (this.kind) {
            case 0: {
                int flags = MainActivity.DEFAULT_FLAGS;
                this.delegate.handleCall(call, result);
                return;
            }
            default: {
                int flags = MainActivity.DEFAULT_FLAGS;
                this.delegate.handleCall(call, result);
                return;
            }
        }
    }
}
