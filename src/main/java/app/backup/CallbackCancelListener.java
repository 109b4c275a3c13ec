package app.backup;

import android.content.DialogInterface;

import app.telsarex.backup.RecipientKeyManager;

/**
 * Dismissing the dialog by cancel resets the callback, the same as a button press.
 */
public final class CallbackCancelListener implements DialogInterface.OnCancelListener {
    public final RecipientKeyManager callback;

    public CallbackCancelListener(RecipientKeyManager callback) {
        this.callback = callback;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.callback.reset();
    }
}
