package app.auth

import app.backup.ReviewRecord
import app.telsarex.backup.BackupKeyStore

/**
 * Posted for three minutes after a review request: if [review] is still the pending one, it ends
 * it as reset() ends a review.
 */
class ReviewExpiry(val manager: BackupKeyStore, val review: ReviewRecord) : Runnable {
    override fun run() {
        if (manager.third === review) manager.reset()
    }
}
