/*
 * Keeps one JSON record on the device, encrypted with an AES-GCM key held in the Android Keystore
 * and stored in an AtomicFile under the no-backup directory as a JSON envelope of a Base64 IV and
 * Base64 ciphertext. saveRecord wraps the record with a wall-clock mark, encrypts it with a key
 * created on first use, and writes the envelope atomically. loadRecord decrypts the record, stops
 * if the clock has moved far backwards, and writes it back so the stored mark never falls.
 */
package app.backup

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import android.util.Base64
import com.eldezo.noko.MainActivity
import java.io.File
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlin.math.max
import kotlin.text.Charsets.UTF_8
import org.json.JSONObject

class RemoteShopStore(val activity: MainActivity) {
    companion object {
        /**
         * Fails through check on the first violation. The top-level object and every item must
         * have exactly the listed keys, and at most 20 items are accepted.
         */
        @JvmStatic
        fun validatePairings(pairings: JSONObject) {
            check(pairings.keys().asSequence().toSet() == setOf("pairings"))
            val array = pairings.getJSONArray("pairings")
            check(array.length() <= 20)
            for (i in 0 until array.length()) {
                val item = array.getJSONObject(i)
                check(item.keys().asSequence().toSet() == setOf("pairingId", "shopRat", "label", "scopes", "state"))
                check(item.getString("pairingId").length in 20..100)
                check(item.getString("shopRat").length in 100..16000)
                check(item.getString("label").length in 1..60)
                check(item.getString("state") in setOf("awaiting_storage", "active", "revoked"))
                val scopes = item.getJSONArray("scopes")
                // Only the number of scopes is checked, not their values.
                check(scopes.length() in 1..7)
            }
        }
    }
    /**
     * Each call returns a new AtomicFile, but every one points at the same path.
     */
    fun getStorageFile(): AtomicFile {
        val dir = activity.noBackupFilesDir
        return AtomicFile(File(dir, "remote-shop-v1.enc"))
    }

    /**
     * With allowCreate false, a missing key always fails with KEY_LOST. With allowCreate true, a
     * key is generated only when no encrypted file exists yet.
     */
    fun getSecretKey(allowCreate: Boolean): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        if (!keyStore.containsAlias("noko.remote.shop.storage.v1")) {
            // A missing key with existing encrypted data means the data can no longer be decrypted
            if (!allowCreate || getStorageFile().baseFile.exists()) {
                throw IllegalStateException("KEY_LOST")
            }

            val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")

            generator.init(
                KeyGenParameterSpec.Builder(
                    "noko.remote.shop.storage.v1",
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                    .setKeySize(256)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build()
            )
            generator.generateKey()
        }
        // The keystore is loaded again so that a key generated just above is found.
        return (KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            .getKey("noko.remote.shop.storage.v1", null) as SecretKey)
    }

    /**
     * Returns null when nothing has been saved. Tampered bytes or the wrong key make doFinal
     * throw.
     */
    fun loadRecord(): JSONObject? {
        if (!getStorageFile().baseFile.exists()) return null
        val envelope = JSONObject(String(getStorageFile().readFully(), UTF_8))
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            getSecretKey(false),
            GCMParameterSpec(128, Base64.decode(envelope.getString("iv"), Base64.NO_WRAP))
        )
        // This fixed associated data must match what saveRecord supplies, or GCM authentication
        // fails.
        cipher.updateAAD("noko.remote.shop.v1".toByteArray(UTF_8))
        val payload = JSONObject(String(
            cipher.doFinal(Base64.decode(envelope.getString("ciphertext"), Base64.NO_WRAP)),
            UTF_8
        ))
        // Reject a system clock set back more than two minutes before the last stored time
        if (System.currentTimeMillis() < payload.getLong("lastWall") - 120_000L) {
            // For example, with a lastWall of 1,000,000 a clock reading of 870,000 falls below
            // 880,000 and fails, while 890,000 passes.
            throw IllegalStateException("CLOCK_ROLLBACK")
        }
        // In the 890,000 case the saved lastWall stays 1,000,000. Each load also re-encrypts the
        // record under a fresh IV.
        saveRecord(payload.getJSONObject("record"), max(System.currentTimeMillis(), payload.getLong("lastWall")))
        return payload.getJSONObject("record")
    }

    fun saveRecord(record: JSONObject, lastWall: Long) {
        val payload = JSONObject().put("record", record).put("lastWall", lastWall)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the cipher creates one, which is read back through cipher.iv and
        // stored in the envelope.
        cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(true))
        cipher.updateAAD("noko.remote.shop.v1".toByteArray(UTF_8))
        val envelope = JSONObject()
            .put("iv", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            .put("ciphertext", Base64.encodeToString(cipher.doFinal(payload.toString().toByteArray(UTF_8)), Base64.NO_WRAP))
        // finishWrite replaces the base file only after the whole envelope is written. failWrite
        // drops the partial output, so the previous record survives.
        val output = getStorageFile().startWrite()
        try {
            output.write(envelope.toString().toByteArray(UTF_8))
            getStorageFile().finishWrite(output)
        } catch (error: Exception) {
            getStorageFile().failWrite(output)
            throw error
        }
    }
}
