package tasks

import app.backup.RecoveryFiles
import app.functions.ThrowingSupplier
import io.flutter.plugin.common.MethodChannel

/**
 * Runs [task] on the backup thread and answers [result] once on the main thread: its value as
 * success, or its exception as one error carrying the exception's message.
 */
class ResultTask(
    val task: ThrowingSupplier,
    val files: RecoveryFiles,
    val result: MethodChannel.Result,
) : Runnable {
    override fun run() {
        try {
            val value = task.get()
            files.mainHandler.post { result.success(value) }
        } catch (error: Exception) {
            files.mainHandler.post { result.error("RECOVERY_FAILED", error.message, null) }
        }
    }
}
