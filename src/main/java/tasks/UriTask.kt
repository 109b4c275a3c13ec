package tasks

import android.net.Uri
import app.backup.RecoveryFiles
import app.functions.ThrowingSupplier

/**
 * Stages the backup picked at [uri] into the cache.
 */
class UriTask(val files: RecoveryFiles, val uri: Uri) : ThrowingSupplier {
    override fun get(): Any? = files.stageBackup(uri)
}
