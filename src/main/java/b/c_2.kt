package b

import app.backup.ReviewRecord
import app.telsarex.backup.BackupKeyStore

/**
 * Kind 11 is posted for three minutes after a review request: if [review] is still the pending
 * one, it ends it as reset() ends a review.
 */
class c_2(val kind: Int, val manager: BackupKeyStore, val review: ReviewRecord) : Runnable {
    override fun run() {
        if (manager.third === review) manager.reset()
    }
}
