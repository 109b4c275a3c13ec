/*
 * Resets the given BackupKeyStore when the dialog it is registered on is cancelled; the dialog
 * argument is ignored.
 */
package app.backup;

import android.content.DialogInterface;

import app.telsarex.backup.BackupKeyStore;

public final class CallbackCancelListener implements DialogInterface.OnCancelListener {
    public final BackupKeyStore callback;

    public CallbackCancelListener(BackupKeyStore callback) {
        this.callback = callback;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.callback.reset();
    }
}
