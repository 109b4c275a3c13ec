package callbacks

import app.backup.RecoveryFiles
import app.functions.ThrowingSupplier
import java.io.File
import org.json.JSONObject

/**
 * Answers the descriptor that storeKeyConfiguration wrote, as a map, or null when none was
 * stored.
 */
class KeyConfigLoader(val files: RecoveryFiles) : ThrowingSupplier {
    override fun get(): Any? {
        val file = File(files.activity.noBackupFilesDir, "backup-key-configuration-v2.json")
        if (!file.exists()) return null
        val descriptor = JSONObject(file.readText(Charsets.UTF_8))
        return descriptor.keys().asSequence().associateWith { key -> descriptor[key] }
    }
}
