package app.backup;

import android.content.DialogInterface;

import app.telsarex.backup.RecipientKeyManager;

/**
 * Any button press resets the callback; the button index is ignored.
 */
public final class CallbackClickListener implements DialogInterface.OnClickListener {
    public final RecipientKeyManager callback;

    public CallbackClickListener(RecipientKeyManager callback) {
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialog, int i) {
        this.callback.reset();
    }
}
