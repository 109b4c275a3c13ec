/*
 * Forwards each method-channel call and its Result to the DeviceAuthorizer's handleCall and does
 * nothing else itself. Both kind branches take the same path, so kind has no effect on which code
 * runs. Answering the Result is left to the delegate.
 */
package app.backup;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Passes channel calls on to a {@link DeviceAuthorizer}.
 */
public final class ForwardingHandler implements MethodChannel.MethodCallHandler {
    public final int kind;
    public final DeviceAuthorizer delegate;

    public ForwardingHandler(DeviceAuthorizer deviceAuthorizer, int kind) {
        this.kind = kind;
        this.delegate = deviceAuthorizer;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (this.kind) {
            case 0: {
                this.delegate.handleCall(call, result);
                return;
            }
            default: {
                this.delegate.handleCall(call, result);
                return;
            }
        }
    }
}
