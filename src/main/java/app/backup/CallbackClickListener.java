/*
 * Resets the given BackupKeyStore on any click in the dialog it is registered on, ignoring both
 * the dialog and which button was pressed.
 */
package app.backup;

import android.content.DialogInterface;

import app.telsarex.backup.BackupKeyStore;

public final class CallbackClickListener implements DialogInterface.OnClickListener {
    public final BackupKeyStore callback;

    public CallbackClickListener(BackupKeyStore callback) {
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.callback.reset();
    }
}
