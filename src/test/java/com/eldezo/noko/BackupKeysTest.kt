/*
 * Robolectric tests of the key and encryption calls on the data_recovery channel. prepareKey
 * checks an account descriptor and returns a handle, encrypt writes a .nokobak from a component
 * directory with that handle, and decrypt restores it. keyRecoveryRequest and acceptRecoveredKey
 * let a device lacking the recipient key open a backup, and storeKeyConfiguration and
 * loadKeyConfiguration persist the descriptor. Every call asserts that its answer arrives on the
 * calling thread. The companion's 3072-bit RSA pair plays the account side, unwrapping and
 * resealing keys with OAEP.
 */
package com.eldezo.noko

import java.io.File
import java.nio.ByteBuffer
import java.security.*
import java.security.interfaces.RSAPublicKey
import java.security.spec.*
import java.util.Base64
import java.util.Random
import javax.crypto.Cipher
import javax.crypto.spec.*
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackupKeysTest {
    private val host = Host()
    private val cache = host.app.cacheDir

    private fun call(method: String, args: Map<String, Any?>? = null): Host.Answer {
        // The answer callback records its thread, and the assertion below requires that to be the
        // test thread.
        var thread: Thread? = null
        return host.call("noko/data_recovery", method, args, Host.Answer { thread = Thread.currentThread() })
            .also { assertSame("$it", Thread.currentThread(), thread) }
    }
    private fun ok(method: String, args: Map<String, Any?>? = null) = call(method, args).also { assertEquals("$it", "success", it.kind) }.value
    private fun fails(method: String, args: Map<String, Any?>?) = call(method, args).also { assertEquals("$it", "error", it.kind) }.message

    /**
     * Later pairs in change replace the defaults, because map plus pair overwrites equal keys.
     */
    private fun descriptor(vararg change: Pair<String, Any?>) = mapOf(
        "version" to 2, "algorithm" to "RSA-OAEP-256", "accountHash" to HASH, "kid" to "account-key-1",
        "sourceDid" to "device-a", "publicKeyPem" to pem(ACCOUNT.public),
    ) + change
    private fun prepare() = ok("prepareKey", mapOf("descriptor" to descriptor())) as String

    /**
     * Three fixed components plus any extras. The database holds 70000 random bytes with seed 1,
     * more than one 65536-byte chunk, so the encrypted file has at least two data chunks.
     */
    private fun source(vararg parts: Pair<String, ByteArray>) = File(host.app.filesDir, "export-${System.nanoTime()}").also { dir ->
        (listOf("manifest.json" to "{\"version\":1}".toByteArray(), "configuration.json" to "{}".toByteArray(),
            "database.sqlite" to ByteArray(70000).also(Random(1)::nextBytes)) + parts)
            .forEach { (name, bytes) -> File(dir, name).apply { parentFile!!.mkdirs() }.writeBytes(bytes) }
    }
    /**
     * nanoTime keeps output names distinct within a test.
     */
    private fun encrypt(dir: File, handle: String, name: String = "b${System.nanoTime()}.nokobak") = File(cache, name).also {
        ok("encrypt", mapOf("directory" to dir.path, "output" to it.path, "handle" to handle))
    }
    private fun backup() = encrypt(source(), prepare())
    /**
     * Returns the answer and the target directory, so failures can check that nothing was created.
     */
    private fun decrypt(input: File) = File(cache, "restored-${System.nanoTime()}").let {
        call("decrypt", mapOf("input" to input.path, "directory" to it.path)) to it
    }

    @Test
    fun prepareKeyChecksTheDescriptorAndKeepsFourKeys() {
        // Four handles can be held at once; a fifth prepare is refused until two are released.
        val handles = List(4) { prepare() }
        assertEquals("Finish the current backup first.", fails("prepareKey", mapOf("descriptor" to descriptor())))
        handles.take(2).forEach { ok("releaseKey", mapOf("handle" to it)) }
        // Version 3, plain RSA-OAEP and an uppercase hash get the account-verification message.
        for (bad in listOf("version" to 3, "algorithm" to "RSA-OAEP", "accountHash" to HASH.uppercase())) {
            assertEquals("$bad", "Verify your account in Account Management before backing up.",
                fails("prepareKey", mapOf("descriptor" to descriptor(bad))))
        }
        val small = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair().public
        // A 2048-bit key, a kid with a slash and an empty sourceDid are refused too.
        for (bad in listOf("kid" to "a/b", "sourceDid" to "", "publicKeyPem" to pem(small))) fails("prepareKey", mapOf("descriptor" to descriptor(bad)))
        // Failed prepares hold no handle: with two still held, this third one succeeds.
        prepare()
    }

    @Test
    fun encryptWritesOneNokobakFile() {
        val bytes = backup().readBytes()
        assertEquals("NOKOBAK2", String(bytes, 0, 8))
        // Header layout: an 8-byte magic, a big-endian version 2 at offset 8, the envelope length
        // at 12, and the envelope JSON from 16.
        assertEquals(2, ByteBuffer.wrap(bytes, 8, 4).int)
        val envelope = JSONObject(String(bytes, 16, ByteBuffer.wrap(bytes, 12, 4).int))
        assertEquals(HASH, envelope.getJSONObject("recovery").getString("accountHash"))
    }

    @Test
    fun encryptRefusesBadInputsAndLeavesNoOutput() {
        val handle = prepare()
        val output = File(cache, "x.nokobak")
        fun refused(dir: File, message: String, key: String = handle) {
            assertEquals(message, fails("encrypt", mapOf("directory" to dir.path, "output" to output.path, "handle" to key)))
            assertFalse(message, output.exists())
        }
        // An unknown handle, an empty component, a 4194305-byte manifest (4 MiB plus one) and
        // hidden or spaced names are all refused, and no output file remains.
        refused(source(), "Prepare the backup again.", "none")
        refused(source("empty.txt" to ByteArray(0)), "Backup component size is not supported.")
        refused(source("manifest.json" to ByteArray(4194305)), "Backup component size is not supported.")
        for (name in listOf(".hidden", "photos/.x", "a b.txt")) {
            refused(source(name to byteArrayOf(1)), "Invalid backup component.")
        }
        output.writeText("kept")
        // An existing output is refused and its contents are kept.
        assertEquals("Backup output already exists.", fails("encrypt", mapOf("directory" to source().path, "output" to output.path, "handle" to handle)))
        assertEquals("kept", output.readText())
    }

    @Test
    fun releaseKeyForgetsTheKey() {
        val handle = prepare()
        assertEquals(true, ok("releaseKey", mapOf("handle" to handle)))
        // Releasing an unknown handle still answers true; a released handle can no longer encrypt.
        assertEquals(true, ok("releaseKey", mapOf("handle" to "none")))
        assertEquals("Prepare the backup again.", fails("encrypt", mapOf("directory" to source().path, "output" to "$cache/y.nokobak", "handle" to handle)))
    }

    @Test
    fun decryptRestoresEveryComponentByteForByte() {
        val dir = source("photos/shelf-1.jpg" to ByteArray(5000) { it.toByte() })
        val (answer, restored) = decrypt(encrypt(dir, prepare()))
        assertEquals("$answer", true, answer.value)
        // Maps relative paths to contents, so nested components must come back at the same paths.
        fun tree(d: File) = d.walk().filter { it.isFile }.associate { it.relativeTo(d).path to it.readBytes().toList() }
        assertEquals(tree(dir), tree(restored))
        val full = File(cache, "full").apply { mkdirs(); File(this, "x").writeText("x") }
        // A non-empty staging directory is refused and left as it was.
        assertEquals("Restore staging directory is not empty.", fails("decrypt", mapOf("input" to backup().path, "directory" to full.path)))
        assertEquals(listOf("x"), full.list()!!.toList())
    }

    @Test
    fun decryptRefusesAlteredOrTruncatedFiles() {
        val good = backup().readBytes()
        // Offset just past the header: 28 bytes plus the envelope length.
        val header = 28 + ByteBuffer.wrap(good, 12, 4).int
        // Flips one bit in the first chunk's length, inside its ciphertext and near the end. Also
        // truncates the file at several points, including right after the first length prefix, and
        // appends a byte.
        val altered = listOf(header, header + 3, header + 10, header + 40000, good.size - 100, good.size - 20, good.size - 1).map { at ->
            good.copyOf().also { it[at] = (it[at].toInt() xor 1).toByte() }
        } + listOf(good.copyOf(good.size - 1), good.copyOf(good.size - 20), good.copyOf(header + 4), good + byteArrayOf(0))
        altered.forEachIndexed { i, bytes ->
            val (answer, restored) = decrypt(File(cache, "bad-$i.nokobak").apply { writeBytes(bytes) })
            assertEquals("$i $answer", "error", answer.kind)
            assertFalse("$i", restored.exists())
        }
        // Failed restores leave no ".authenticated-" temporary files in the cache.
        assertTrue(cache.list()!!.none { it.startsWith(".authenticated-") })
    }

    @Test
    fun keyRecoveryRequestAnswersRecordAndDeviceKey() {
        val input = backup()
        val answer = ok("keyRecoveryRequest", mapOf("input" to input.path)) as Map<*, *>
        val envelope = answer["envelope"] as Map<*, *>
        assertEquals(listOf(HASH, "account-key-1", "device-a"), listOf(envelope["accountHash"], envelope["kid"], envelope["sourceDid"]))
        // The wrapped key opens with the account key as JSON whose archiveId matches the
        // envelope's.
        assertEquals(envelope["archiveId"], JSONObject(String(secret(answer))).getString("archiveId"))
        // The device's recipient key is 3072-bit RSA.
        assertEquals(3072, (publicKey(answer["recipientPem"] as String) as RSAPublicKey).modulus.bitLength())
    }

    @Test
    fun acceptRecoveredKeyOpensABackupFromAnotherDevice() {
        val input = backup()
        val other = backup()
        // Deleting the device recipient entry makes its own backups unreadable without recovery.
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry("noko.backup.recipient.v2")
        val (refused, restored) = decrypt(input)
        assertEquals("Verify the owner's account to open this backup on this device.", refused.message)
        assertFalse(restored.exists())
        fun sealed(file: File) = reseal(ok("keyRecoveryRequest", mapOf("input" to file.path)) as Map<*, *>)
        // A key resealed for a different backup fails account verification.
        assertEquals("Backup account verification failed.",
            fails("acceptRecoveredKey", mapOf("input" to input.path, "sealedKey" to sealed(other))))
        fails("acceptRecoveredKey", mapOf("input" to input.path, "sealedKey" to "AAAA"))
        // Failed accepts store nothing: decrypt still fails.
        assertEquals("error", decrypt(input).first.kind)
        assertEquals(true, ok("acceptRecoveredKey", mapOf("input" to input.path, "sealedKey" to sealed(input))))
        assertEquals(true, decrypt(input).first.value)
        // Accepting a key for one backup does not open another.
        assertEquals("error", decrypt(other).first.kind)
    }

    @Test
    fun storedKeyConfigurationIsLoaded() {
        // Nothing stored answers null, and storing without a descriptor fails.
        assertNull(ok("loadKeyConfiguration"))
        assertEquals("No backup account was verified.", fails("storeKeyConfiguration", mapOf()))
        assertEquals(true, ok("storeKeyConfiguration", mapOf("descriptor" to descriptor())))
        assertEquals(descriptor(), ok("loadKeyConfiguration"))
        ok("storeKeyConfiguration", mapOf("descriptor" to descriptor("kid" to "account-key-2")))
        assertEquals("account-key-2", (ok("loadKeyConfiguration") as Map<*, *>)["kid"])
        // Overwrites keep a single configuration file in noBackupFilesDir.
        assertEquals(listOf("backup-key-configuration-v2.json"), host.app.noBackupFilesDir.list()!!.filter { "configuration" in it })
    }

    private fun secret(request: Map<*, *>) = oaep(Cipher.DECRYPT_MODE, ACCOUNT.private, "SHA-256",
        Base64.getUrlDecoder().decode((request["envelope"] as Map<*, *>)["wrappedKey"] as String))
    /**
     * Unwraps with the account key and re-encrypts for the recipient with SHA-1 OAEP, as base64url
     * without padding.
     */
    private fun reseal(request: Map<*, *>): String = Base64.getUrlEncoder().withoutPadding()
        .encodeToString(oaep(Cipher.ENCRYPT_MODE, publicKey(request["recipientPem"] as String), "SHA-1", secret(request)))

    companion object {
        val HASH = "0123456789abcdef".repeat(4)
        val ACCOUNT = KeyPairGenerator.getInstance("RSA").apply { initialize(3072) }.generateKeyPair()!!

        // MIME base64 breaks the body into lines between the armour lines.
        fun pem(key: Key) = "-----BEGIN PUBLIC KEY-----\n${Base64.getMimeEncoder().encodeToString(key.encoded)}\n-----END PUBLIC KEY-----\n"
        fun publicKey(pem: String) = KeyFactory.getInstance("RSA")
            .generatePublic(X509EncodedKeySpec(Base64.getMimeDecoder().decode(pem.replace(Regex("-----[^-]+-----"), ""))))
        fun oaep(mode: Int, key: Key, digest: String, data: ByteArray): ByteArray = Cipher.getInstance("RSA/ECB/OAEPPadding").run {
            // The MGF1 digest follows the OAEP digest, SHA-1 or SHA-256.
            val mgf = if (digest == "SHA-1") MGF1ParameterSpec.SHA1 else MGF1ParameterSpec.SHA256
            init(mode, key, OAEPParameterSpec(digest, "MGF1", mgf, PSource.PSpecified.DEFAULT))
            doFinal(data)
        }
    }
}
