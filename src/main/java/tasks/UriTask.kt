package tasks

import android.net.Uri
import app.backup.RecoveryFiles
import app.functions.ThrowingSupplier

/**
 * Kind 4 stages the backup picked at [uri] into the cache.
 */
class UriTask(val kind: Int, val files: RecoveryFiles, val uri: Uri) : ThrowingSupplier {
    override fun get(): Any? = files.stageBackup(uri)
}
