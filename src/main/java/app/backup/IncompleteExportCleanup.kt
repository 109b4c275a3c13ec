package app.backup

import android.net.Uri

/**
 * Runs first on the backup thread: an export left unverified ("incompleteUri") is deleted, a
 * failed delete ignored, and the marker removed.
 */
class IncompleteExportCleanup(val files: RecoveryFiles) : Runnable {
    override fun run() {
        val uri = files.prefs.getString("incompleteUri", null) ?: return
        try {
            files.activity.contentResolver.delete(Uri.parse(uri), null, null)
        } catch (_: Exception) {
        }
        files.prefs.edit().remove("incompleteUri").commit()
    }
}
