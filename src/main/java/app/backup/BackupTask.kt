/*
 * Carries out one encrypted-backup operation for a Flutter method call, with the integer mode
 * choosing the operation: restore an archive, stage a chosen content URI, save an account
 * descriptor, prepare or discard an archive key, read or save recovery data, or write an archive.
 * Writing an archive needs calls in order. Mode 3 validates the account's RSA key, creates a
 * random 32-byte AES key and its sealed envelope, and stores them in a shared cache under a random
 * handle. Any mode outside 0–6 then writes the archive with that handle, and mode 4 drops the
 * handle and zeroes the key. Restoring unwraps the AES key from the archive header, either through
 * the locally sealed copy or through a recovery key saved by mode 6. Key bytes are zeroed in
 * finally blocks, and files are written under a temporary name, synced and renamed into place.
 */
package app.backup

import android.content.Context
import android.net.Uri
import android.util.Base64
import app.functions.ThrowingSupplier
import app.telsarex.backup.BackupKeyStore
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.SecureRandom
import java.security.interfaces.RSAPublicKey
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import io.flutter.plugin.common.MethodCall
import org.json.JSONObject

/**
 * Runs one backup operation selected by [mode].
 */
internal class BackupTask(
    private val manager: RecoveryFiles,
    private val arguments: MethodCall,
    private val mode: Int,
) : ThrowingSupplier {
    /**
     * Takes the same values as the primary constructor, with the call passed first and the manager
     * second.
     */
    constructor(arguments: MethodCall, manager: RecoveryFiles, mode: Int) : this(manager, arguments, mode)

    /**
     * Returns true for most modes; mode 1 returns what stageBackup gives, mode 3 a new cache
     * handle and mode 5 a map. Bad input mostly surfaces as IllegalArgumentException from require
     * or explicit throws.
     */
    override fun get(): Any? {
        val keys = manager.dispatcher
        @Suppress("UNCHECKED_CAST")
        val cache = keys.second as MutableMap<String, Pair<ByteArray, ByteArray>>
        return when (mode) {
            0 -> {
                val input = manager.requireProtectedFile(
                    arguments.argument<Any?>("input") as String?,
                )
                val output = manager.requireProtectedFile(
                    arguments.argument<Any?>("directory") as String?,
                )
                val header = JSONObject(
                    String(BackupFile.readPayload(input), Charsets.UTF_8),
                )
                val recovery = header.getJSONObject("recovery")
                // The locally sealed key is tried first, then a saved recovery key.
                val candidates = mutableListOf(header.getString("localSealed"))
                if (keys.wrappedFileFor(recovery).exists()) {
                    candidates.add(keys.wrappedFileFor(recovery).readText())
                }
                // A candidate that fails to decrypt or unwrap is skipped, and the finally block
                // still zeroes its decrypted secret when continue runs. An error from
                // restoreBackup itself is not caught, so it ends the loop rather than moving on to
                // the next candidate.
                for (wrapped in candidates) {
                    var sealedSecret: ByteArray? = null
                    val key = try {
                        sealedSecret = keys.decryptWrappedKey(wrapped)
                        BackupKeyStore.extractWrappedKey(sealedSecret, recovery)
                    } catch (error: Exception) {
                        continue
                    } finally {
                        sealedSecret?.fill(0)
                    }
                    try {
                        BackupFile.restoreBackup(input, output, key)
                    } finally {
                        key.fill(0)
                    }
                    return true
                }
                // Reached only when no candidate unwrapped, for example when localSealed cannot be
                // decrypted here and wrappedFileFor(recovery) does not exist.
                throw IllegalArgumentException("Verify the owner's account to open this backup on this device.")
            }

            1 -> {
                val uri = Uri.parse(arguments.argument<Any?>("uri") as String? ?: "")
                // Only a content URI whose string equals the stored lastSavedUri passes. A missing
                // argument parses as an empty URI with no scheme and is refused as well.
                if (uri.scheme != "content" || manager.prefs.getString("lastSavedUri", null) != uri.toString()) {
                    throw IllegalArgumentException("Choose this backup again to open it.")
                }
                this.manager.stageBackup(uri)
            }
            2 -> {
                val descriptor = arguments.argument<Any?>("descriptor") as Map<*, *>? ?: throw IllegalArgumentException("No backup account was verified.")
                val destination = File(
                    this.manager.activity.noBackupFilesDir,
                    "backup-key-configuration-v2.json",
                )
                val temporary = File(
                    this.manager.activity.noBackupFilesDir,
                    ".backup-key-configuration-pending",
                )
                // The JSON is synced under a pending name and then renamed, so the destination
                // never holds a half-written descriptor; a failed rename makes require throw.
                FileOutputStream(temporary).use { stream ->
                    stream.write(
                        JSONObject(descriptor).toString()
                            .toByteArray(Charsets.UTF_8),
                    )
                    stream.flush()
                    stream.fd.sync()
                }
                require(temporary.renameTo(destination))
                true
            }
            3 -> {
                // A missing descriptor becomes an empty map, which then fails the accountHash
                // check with the account-verification message.
                val descriptor = arguments.argument<Any?>("descriptor") as Map<*, *>? ?: emptyMap<String, Any?>()
                val accountHash = descriptor["accountHash"] as? String ?: ""
                require(accountHash.matches(Regex("[a-f0-9]{64}")) && descriptor["version"] == 2 && descriptor["algorithm"] == "RSA-OAEP-256") {
                    "Verify your account in Account Management before backing up."
                }
                val kid = descriptor["kid"] as? String ?: ""
                // kid and sourceDid may contain only letters, digits, underscore and hyphen, with
                // lengths of 1–200 and 1–100 characters.
                require(kid.matches(Regex("[A-Za-z0-9_-]{1,200}")))
                val sourceDid = descriptor["sourceDid"] as? String ?: ""
                require(sourceDid.matches(Regex("[A-Za-z0-9_-]{1,100}")))
                val publicKeyPem = descriptor["publicKeyPem"] as? String ?: ""
                // Only a 3072-bit RSA key passes; a key that is not RSA fails the cast with
                // ClassCastException instead.
                require((BackupKeyStore.parsePublicKey(publicKeyPem) as RSAPublicKey).modulus.bitLength() == 3072)
                val aesKey = ByteArray(32).also((keys.fifth as SecureRandom)::nextBytes)
                try {
                    val archiveId = UUID.randomUUID().toString()
                    // The secret ties the key to archiveId and accountHash; 32 key bytes encode to
                    // 43 URL-safe characters without padding.
                    val secret = JSONObject().put("version", 2)
                        .put("archiveId", archiveId).put("accountHash", accountHash)
                        .put("key", Base64.encodeToString(aesKey, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))
                        .toString().toByteArray(Charsets.UTF_8)
                    try {
                        // The same secret is sealed twice: with SHA-256 OAEP to the account key
                        // for recovery, and with SHA-1 OAEP to the dispatcher's own public key for
                        // localSealed.
                        val recovery = JSONObject().put("version", 2)
                            .put("archiveId", archiveId).put("accountHash", accountHash)
                            .put("sourceDid", sourceDid).put("kid", kid)
                            .put(
                                "wrappedKey",
                                Base64.encodeToString(
                                    BackupKeyStore.encryptOaep(publicKeyPem, "SHA-256", secret),
                                    Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP,
                                ),
                            )
                        val envelope = JSONObject()
                            .put("recovery", recovery)
                            .put(
                                "localSealed",
                                Base64.encodeToString(
                                    BackupKeyStore.encryptOaep(keys.getPublicKeyPem(), "SHA-1", secret),
                                    Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP,
                                ),
                            )
                            .toString()
                            .toByteArray(Charsets.UTF_8)
                        // At most four prepared keys can wait in the cache at once; a fifth
                        // prepare fails until mode 4 discards one.
                        require(cache.size < 4) { "Finish the current backup first." }
                        // The new handle is the result. The cache now owns aesKey, so it is zeroed
                        // only on failure, while the serialized secret is zeroed every time.
                        UUID.randomUUID().toString().also {
                            cache[it] = Pair(aesKey, envelope)
                        }
                    } finally {
                        secret.fill(0)
                    }
                } catch (error: Exception) {
                    aesKey.fill(0)
                    throw error
                }
            }
            // Removes the handle and zeroes its AES key; a missing or unknown handle is ignored,
            // and true is still returned.
            4 -> cache.remove(arguments.argument<Any?>("handle") as String? ?: "")?.first?.fill(0)
                .let { true }
            5 -> {
                val input = manager.requireProtectedFile(arguments.argument<Any?>("input") as String?)
                val recovery = JSONObject(
                    String(BackupFile.readPayload(input), Charsets.UTF_8),
                ).getJSONObject("recovery")
                // Returns every field of the archive's recovery object, together with the same
                // public key PEM that mode 3 seals localSealed with.
                mapOf(
                    "envelope" to recovery.keys().asSequence().associateWith { key -> recovery[key] },
                    "recipientPem" to keys.getPublicKeyPem(),
                )
            }
            6 -> {
                val input = manager.requireProtectedFile(arguments.argument<Any?>("input") as String?)
                val sealedKey = arguments.argument<Any?>("sealedKey") as String? ?: ""
                val recovery = JSONObject(
                    String(BackupFile.readPayload(input), Charsets.UTF_8),
                ).getJSONObject("recovery")
                // The sealed key is kept only if it really opens this archive. It is decrypted,
                // unwrapped against recovery, and used for a full trial restore into a random
                // cache directory, which is deleted afterwards.
                val sealedSecret = keys.decryptWrappedKey(sealedKey)
                try {
                    val aesKey = BackupKeyStore.extractWrappedKey(sealedSecret, recovery)
                    // Restores into a throwaway directory to prove the key opens this backup.
                    val scratch = File((keys.first as Context).cacheDir, "noko-recovery-keycheck-${UUID.randomUUID()}")
                    try {
                        BackupFile.restoreBackup(input, scratch, aesKey)
                    } finally {
                        aesKey.fill(0)
                        scratch.deleteRecursively()
                    }
                    // Only after the trial succeeds is the key synced to a pending file in the
                    // dispatcher's third directory and renamed to wrappedFileFor(recovery), which
                    // is where mode 0 looks for it.
                    val pending = File(keys.third as File, ".pending-${UUID.randomUUID()}")
                    FileOutputStream(pending).use { stream ->
                        stream.write(sealedKey.toByteArray(Charsets.UTF_8))
                        stream.flush()
                        stream.fd.sync()
                    }
                    require(pending.renameTo(keys.wrappedFileFor(recovery))) { "Backup recovery could not be saved." }
                } finally {
                    sealedSecret.fill(0)
                }
                true
            }
            else -> {
                val source = this.manager.requireProtectedFile(
                    arguments.argument<Any?>("directory") as String?,
                )
                val output = this.manager.requireProtectedFile(
                    arguments.argument<Any?>("output") as String?,
                )
                // Uses the key and envelope prepared under the handle; this branch leaves the
                // cache entry in place.
                val envelope = cache[arguments.argument<Any?>("handle") as String? ?: ""]
                    ?: throw IllegalArgumentException("Prepare the backup again.")
                val key = envelope.first
                val envelopeBytes = envelope.second
                require(key.size == 32)
                // Refusing an existing output means the delete calls below remove only a file that
                // this task created.
                require(!output.exists()) { "Backup output already exists." }
                val nonce = ByteArray(12)
                BackupFile.secureRandom.nextBytes(nonce)
                // A fresh 12-byte nonce for each archive. The header holding the envelope and
                // nonce is written unencrypted and is also passed to the encrypting stream.
                val header = BackupFile.packHeader(envelopeBytes, nonce)
                val stream = try {
                    FileOutputStream(output)
                } catch (error: Exception) {
                    output.delete()
                    throw error
                }
                try {
                    stream.use {
                        stream.write(header)
                        ZipOutputStream(
                            BufferedOutputStream(EncryptingOutputStream(stream, key, nonce, header), 65536),
                        ).use { zip ->
                            val files = source.walk(FileWalkDirection.TOP_DOWN)
                                .filter { it.isFile }
                                .toMutableList()
                            // Sorting by relative path gives a fixed entry order whatever order
                            // the walk returns.
                            files.sortWith(
                                Comparator<File> { first, second ->
                                    first.relativeTo(source).path.compareTo(second.relativeTo(source).path)
                                },
                            )
                            var total = 0L
                            var count = 0
                            for (file in files) {
                                val name = file.relativeTo(source).invariantSeparatorsPath
                                // Only known components that really live inside the source directory.
                                require(
                                    BackupFile.isBackupComponent(name) &&
                                        file.canonicalPath.startsWith(source.canonicalPath + File.separator),
                                ) { "Invalid backup component." }
                                // count is raised before the test, so 20003 files are allowed and
                                // the 20004th throws.
                                if (++count > 20003) {
                                    throw IllegalArgumentException("Too many backup files.")
                                }
                                // Per-file caps are 256 MiB for database.sqlite, 4 MiB for the two
                                // JSON files and 25 MiB otherwise. The lower bound of 1 rejects
                                // empty files.
                                val limit = when (name) {
                                    "database.sqlite" -> 268435456L
                                    "manifest.json", "configuration.json" -> 4194304L
                                    else -> 26214400L
                                }
                                val length = file.length()
                                require(length in 1L..limit) { "Backup component size is not supported." }
                                total += file.length()
                                // The raw total is capped at 1 GiB; for example, with a 256 MiB
                                // database the other components may add at most 768 MiB.
                                require(total <= 1073741824L) { "Backup is too large." }
                                zip.putNextEntry(ZipEntry(name))
                                FileInputStream(file).use { it.copyTo(zip) }
                                zip.closeEntry()
                            }
                        }
                        stream.flush()
                        stream.fd.sync()
                    }
                    // The finished file, including header and zip overhead, must also stay within
                    // 1 GiB. Any failure deletes the partial output and rethrows.
                    require(output.length() <= 1073741824L) { "Backup is too large." }
                } catch (error: Exception) {
                    output.delete()
                    throw error
                }
                true
            }
        }
    }
}
