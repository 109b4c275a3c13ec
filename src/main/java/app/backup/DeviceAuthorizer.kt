/*
 * Keeps one P-256 signing key and one AES-256-GCM storage key in the Android Keystore, and serves
 * Flutter method-channel calls that describe the key, sign payloads and store or load one
 * encrypted JSON record. The billing flag picks separate aliases, the AAD string and the file
 * name, so the two scopes never share keys or data. Signing and storage keys are created lazily,
 * on the first describeKey and the first write. Each load checks the clock against stamps taken at
 * store time and then rewrites the file with a fresh lastWall.
 */
package app.backup

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import android.util.Base64
import com.eldezo.noko.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.interfaces.ECPublicKey
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

/**
 * Android-Keystore-scoped device authorization signer + encrypted store.
 *
 * - P-256 ECDSA keypair generated in the AndroidKeyStore.
 * - The signing key must not be exportable; otherwise KEY_EXPORTABLE.
 * - Encrypted persisted record via AES-256-GCM under a distinct Keystore
 *   alias, AAD = the scope name.
 */
class DeviceAuthorizer private constructor(
    @JvmField val activity: Any?,
    @JvmField val billing: Boolean,
    @JvmField val aadPrefix: String,
    @JvmField val keyAlias: String,
    @JvmField val storageAlias: String,
) {

    /**
     * The billing flag picks one of two alias sets, so billing and authorization data stay in
     * separate keys and files.
     */
    constructor(activity: MainActivity, billing: Boolean) : this(
        activity, billing,
        if (billing) "noko.billing.device.v1" else "noko.device.authorization.v1",
        if (billing) "noko.billing.device.v1.p256" else "noko.device.authorization.p256.v1",
        if (billing) "noko.billing.device.v1.storage" else "noko.device.authorization.storage.v1",
    )

    constructor(libraryName: String?, assetsDir: String?, extra: String?, source: String?, flag: Boolean) : this(
        source, flag,
        libraryName ?: "libapp.so",
        assetsDir ?: "flutter_assets",
        extra ?: "",
    )

    companion object {
        // URL-safe, unpadded, unwrapped Base64 is the encoding used for JWK coordinates and
        // signatures, and the same flags must be used to decode the stored iv and ciphertext.
        private val BASE64_FLAGS = Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE

        @JvmStatic
        fun openKeyStore(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

        @JvmStatic
        fun encodeCoordinate(value: BigInteger): String {
            // BigInteger.toByteArray is two's complement, so a coordinate with its top bit set has
            // an extra leading zero byte (33 bytes), and a small one has fewer than 32 bytes; the
            // result is always exactly 32 bytes, e.g. 31 bytes get one zero byte prepended.
            val raw = value.toByteArray()
            val trimmed = if (raw.size > 32) raw.copyOfRange(raw.size - 32, raw.size) else raw
            return Base64.encodeToString(ByteArray(32 - trimmed.size) + trimmed, BASE64_FLAGS)
        }

        @JvmStatic
        fun readDerInteger(source: ByteArray, offset: IntArray): ByteArray {
            // offset is a one-element cursor shared between calls, so reading r and then s
            // advances through the same DER buffer; only the INTEGER tag and a single-byte length
            // are accepted.
            check(source[offset[0]++] == 0x02.toByte())
            val length = source[offset[0]++].toInt() and 0xff
            // DER adds a leading zero when the top bit is set, e.g. length 33 starting 0x00;
            // stripping zeros and padding back to 32 gives a fixed-width value.
            val value = source.copyOfRange(offset[0], offset[0] + length).dropWhile { it == 0.toByte() }.toByteArray()
            offset[0] += length
            check(value.size <= 32)
            return ByteArray(32 - value.size) + value
        }
    }

    fun handleCall(call: MethodCall, f: MethodChannel.Result) {
        // Calls are serialized on this instance so key creation and file rewrites from concurrent
        // calls do not interleave.
        synchronized(this) {
            try {
                when (call.method) {
                    "ensureKey" -> f.success(describeKey())
                    "load" -> f.success(loadRecord())
                    "sign" -> f.success(signPayload(call.argument<Any?>("payload") as String? ?: error("INPUT_INVALID")))
                    "store" -> { storeRecord(call.argument<Any?>("record") as String? ?: error("INPUT_INVALID")); f.success(null) }
                    "clear" -> { storageFile().delete(); f.success(null) }
                    else -> { f.notImplemented(); return }
                }
            } catch (e: Exception) {
                // Every failure, including check and error messages such as KEY_LOST or
                // CLOCK_ROLLBACK, is reported under this one code, with the exception message
                // passed as the details.
                f.error("DEVICE_SECURITY_UNAVAILABLE", "Secure device authorization is unavailable. Existing access and business data are unchanged.", e.message)
            }
        }
    }

    fun describeKey(): Map<String, Any?> {
        val ks = openKeyStore()
        // The key pair is generated only when the alias is missing; later calls reuse it.
        if (!ks.containsAlias(keyAlias)) {
            val kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
            kpg.initialize(
                KeyGenParameterSpec.Builder(
                    keyAlias,
                    KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
                )
                    .setAlgorithmParameterSpec(java.security.spec.ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .build()
            )
            kpg.generateKeyPair()
        }
        // Refuse keys whose material can be exported.
        val key = openKeyStore().getKey(keyAlias, null)
        // A Keystore key with no exportable material returns null from getEncoded, so a non-null
        // value fails with KEY_EXPORTABLE.
        check(key.encoded == null) { "KEY_EXPORTABLE" }
        val publicKey = openKeyStore().getCertificate(keyAlias).publicKey as ECPublicKey
        val keyInfo = KeyFactory.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore").getKeySpec(key, KeyInfo::class.java)
        return mapOf(
            "publicJwk" to mapOf(
                "kty" to "EC",
                "crv" to "P-256",
                "x" to encodeCoordinate(publicKey.w.affineX),
                "y" to encodeCoordinate(publicKey.w.affineY),
            ),
            "nonExportable" to true,
            "hardwareBacked" to keyInfo.isInsideSecureHardware,
        )
    }

    fun loadRecord(): Map<String, Any?>? {
        val act = activity as MainActivity
        // No file means nothing was stored or it was cleared, which is reported as null rather
        // than an error.
        if (!storageFile().baseFile.exists()) return null
        if (!openKeyStore().containsAlias(keyAlias) ||
            !openKeyStore().containsAlias(storageAlias)) {
            // A file without either key cannot be verified or decrypted, so this is an error
            // rather than an empty result.
            error("KEY_LOST")
        }
        val envelope = JSONObject(String(storageFile().readFully(), Charsets.UTF_8))
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The IV saved next to the ciphertext is needed for decryption, and the AAD must match the
        // one used by writeEncrypted or doFinal throws.
        cipher.init(Cipher.DECRYPT_MODE, openKeyStore().getKey(storageAlias, null),
            GCMParameterSpec(128, Base64.decode(envelope.getString("iv"), BASE64_FLAGS)))
        cipher.updateAAD(aadPrefix.toByteArray(Charsets.UTF_8))
        val inner = JSONObject(String(cipher.doFinal(Base64.decode(envelope.getString("ciphertext"), BASE64_FLAGS)), Charsets.UTF_8))
        val now = System.currentTimeMillis()
        // A 120-second allowance: with lastWall 1,000,000 and now 870,000, 870,000 < 880,000
        // fails.
        if (now < inner.getLong("lastWall") - 120_000) error("CLOCK_ROLLBACK")
        // Same boot: measure with the monotonic clock; otherwise fall back to wall time.
        val elapsedDiff = if (android.provider.Settings.Global.getInt(act.contentResolver,
            android.provider.Settings.Global.BOOT_COUNT, -1
        ) == inner.getInt("boot") && android.provider.Settings.Global.getInt(act.contentResolver,
            android.provider.Settings.Global.BOOT_COUNT, -1) >= 0
        ) android.os.SystemClock.elapsedRealtime() - inner.getLong("elapsed")
        else now - inner.getLong("wall")
        // The same 120-second allowance applies to the measured elapsed time.
        if (elapsedDiff < -120_000) error("CLOCK_ROLLBACK")
        // Saving the highest wall time seen so far lets a later load detect the clock moving back
        // past it.
        inner.put("lastWall", maxOf(now, inner.getLong("lastWall")))
        // Every load re-encrypts the record under a new IV.
        writeEncrypted(inner)
        // Small negative differences pass the check but are reported as 0, e.g. -50,000 becomes 0.
        return mapOf(
            "record" to inner.getJSONObject("record").toString(),
            "elapsedSinceStoreMs" to maxOf(0L, elapsedDiff),
        )
    }

    fun signPayload(payload: String): String {
        check(payload.length <= 8192) { "KEY_LOST" }
        check(openKeyStore().containsAlias(keyAlias)) { "KEY_LOST" }
        if (billing) {
            val json = JSONObject(payload)
            val allowed = setOf("noko_billing_device_bind", "noko_billing_device_read")
            // In billing scope only version 1 payloads naming one of the two listed operations are
            // signed.
            check(json.getInt("version") == 1 && json.getString("operation") in allowed) { "INPUT_INVALID" }
        }
        val signer = Signature.getInstance("SHA256withECDSA")
        signer.initSign(openKeyStore().getKey(keyAlias, null) as PrivateKey)
        signer.update(payload.toByteArray(Charsets.UTF_8))
        // The provider returns a DER SEQUENCE of two INTEGERs, r and s.
        val der = signer.sign()
        val offset = intArrayOf(2)
        // A short-form length byte means the content starts at index 2, where the offset cursor
        // begins.
        check(der[0] == 48.toByte() && der[1] >= 0 && der[1] < 128)
        // r and s, each padded to 32 bytes, are joined into the 64-byte raw form.
        val raw = readDerInteger(der, offset) + readDerInteger(der, offset)
        return Base64.encodeToString(raw, BASE64_FLAGS)
    }

    fun storeRecord(record: String) {
        check(record.length <= 100_000)
        val act = activity as MainActivity
        // JSONObject(record) throws if the text is not a JSON object; the stamps recorded here are
        // what loadRecord later compares against.
        val inner = JSONObject()
            .put("record", JSONObject(record))
            .put("wall", System.currentTimeMillis())
            .put("elapsed", android.os.SystemClock.elapsedRealtime())
            .put("boot", android.provider.Settings.Global.getInt(act.contentResolver,
                android.provider.Settings.Global.BOOT_COUNT, -1))
            .put("lastWall", System.currentTimeMillis())
        writeEncrypted(inner)
    }

    fun writeEncrypted(inner: JSONObject) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val ks = openKeyStore()
        // The storage key is created on the first write and reused afterwards.
        if (!ks.containsAlias(storageAlias)) {
            val kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            kg.init(KeyGenParameterSpec.Builder(
                storageAlias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            ).setKeySize(256)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build())
            kg.generateKey()
        }
        // Without an IV parameter the cipher generates its own, which is read back from cipher.iv
        // for the envelope.
        cipher.init(Cipher.ENCRYPT_MODE, openKeyStore().getKey(storageAlias, null) as SecretKey)
        cipher.updateAAD(aadPrefix.toByteArray(Charsets.UTF_8))
        val envelope = JSONObject()
            .put("iv", Base64.encodeToString(cipher.iv, BASE64_FLAGS))
            .put("ciphertext", Base64.encodeToString(cipher.doFinal(inner.toString().toByteArray(Charsets.UTF_8)), BASE64_FLAGS))
        // AtomicFile writes to a temporary file and swaps it in, so a failed write leaves the
        // previous envelope in place.
        val tmp = storageFile().startWrite()
        try {
            tmp.write(envelope.toString().toByteArray(Charsets.UTF_8))
            storageFile().finishWrite(tmp)
        } catch (e: Exception) {
            storageFile().failWrite(tmp)
            // The failure is rethrown so handleCall reports it.
            throw e
        }
    }

    fun storageFile(): AtomicFile {
        val act = activity as MainActivity
        // Files under noBackupFilesDir are excluded from automatic backup.
        return AtomicFile(File(act.noBackupFilesDir,
            if (billing) "billing-device-v1.enc" else "device-authorization-v1.enc"))
    }

}
