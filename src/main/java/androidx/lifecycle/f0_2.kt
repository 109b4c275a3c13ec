package androidx.lifecycle

import android.net.Uri
import app.backup.RecoveryFiles

/**
 * Kind 16 runs first on the backup thread: an export left unverified ("incompleteUri") is deleted,
 * a failed delete ignored, and the marker removed.
 */
class f0_2(val kind: Int, val files: RecoveryFiles) : Runnable {
    override fun run() {
        val uri = files.prefs.getString("incompleteUri", null) ?: return
        try {
            files.activity.contentResolver.delete(Uri.parse(uri), null, null)
        } catch (_: Exception) {
        }
        files.prefs.edit().remove("incompleteUri").commit()
    }
}
