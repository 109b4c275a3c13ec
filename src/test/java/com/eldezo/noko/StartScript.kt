/*
 * Drives the app under Robolectric from a text script of one command per line, printing each
 * answer and, after every line, any activity, dialog or biometric prompt the app put up. Each line
 * has its $ placeholders expanded first and is then dispatched on its first word, while one Host
 * made on first use carries the app from line to line. Answers feed later lines: the last
 * successful value backs $answer, a secret= value feeds totp, and reseal plays the account
 * holder's side with a key pair made fresh for each run.
 */
package com.eldezo.noko

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.hardware.biometrics.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.util.Base64
import androidx.biometric.BiometricPrompt
import app.auth.AuthOptions
import app.auth.AuthStrings
import app.telsarex.backup.BackupKeyStore
import host.FilesDocumentsProvider
import java.io.File
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.time.Duration
import java.nio.ByteBuffer
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/**
 * The start: runs MainActivity with the stand-ins and plays the script given by -Dscript line by
 * line, printing each answer as the handler gives it (README lists the lines).
 */
@RunWith(RobolectricTestRunner::class)
class StartScript {
    /**
     * Made lazily by host(), so the first line that needs the app creates it; stays null if no
     * line does.
     */
    private var host: Host? = null
    /**
     * Read only when the Host is first made, so a debuggable line takes effect only before any
     * line that touches host(), including any line containing $.
     */
    private var debuggable = false
    /**
     * Value of the last successful call, or the last totp code or reseal result; expand
     * substitutes it for $answer.
     */
    private var last: Any? = null
    /**
     * Taken from the latest string answer carrying secret=; totp throws if no answer has set it
     * yet.
     */
    private var secret: String? = null
    /**
     * How many shown dialogs printShown has already printed, so each dialog is printed only once.
     */
    private var dialogs = 0
    /**
     * The last BiometricPrompt printShown saw; prompt lines answer through its callback.
     */
    private var prompt: BiometricPrompt? = null
    /**
     * Fresh 3072-bit RSA pair per run: its public half is written as $accountPem and its private
     * half unwraps the key in reseal.
     */
    private val account = KeyPairGenerator.getInstance("RSA").apply { initialize(3072) }.generateKeyPair()

    private fun host(): Host = host ?: Host(debuggable).also { host = it }

    @Test
    fun run() {
        // Without the script property the script is examples/tour.txt; each line is handled in
        // turn on the test thread.
        File(System.getProperty("script") ?: "examples/tour.txt").forEachLine { raw ->
            val line = expand(raw.trim())
            // The blank and # check runs after expansion, so a comment holding $ still creates the
            // Host.
            if (line.isEmpty() || line.startsWith("#")) return@forEachLine
            println("> ${raw.trim()}")
            // With limit 4 the fourth word keeps the rest of the line, spaces and all, so a JSON
            // argument may contain spaces.
            val words = line.split(Regex("\\s+"), limit = 4)
            when (words[0]) {
                "call" -> {
                    val label = "${words[1]} ${words[2]}"
                    // A string answer such as x?secret=AB23&y sets secret to AB23; with no & after
                    // it, the whole remainder is taken.
                    host().call(words[1], words[2], Host.fromJson(words.getOrNull(3)), Host.Answer { answer ->
                        if (answer.kind == "success") last = answer.value
                        (answer.value as? String)?.substringAfter("secret=", "")?.takeIf { it.isNotEmpty() }
                            ?.let { secret = it.substringBefore('&') }
                        println("< $label: $answer")
                    })
                }
                "message" -> {
                    // Re-split with limit 3 so everything after the channel name is one JSON text.
                    val text = line.split(Regex("\\s+"), limit = 3).getOrNull(2)
                    var message = Host.fromJson(text)
                    // Authenticate payloads arrive as [options, strings] JSON and are rebuilt as
                    // AuthOptions and AuthStrings; any other shape throws ClassCastException, and
                    // biometricOnly counts only as JSON true.
                    if (words[1].endsWith(".authenticate")) {
                        val (options, strings) = message as List<*>
                        options as Map<*, *>
                        strings as Map<*, *>
                        message = listOf(
                            AuthOptions(options["biometricOnly"] == true),
                            AuthStrings(strings["reason"] as String, strings["signInTitle"] as String, strings["cancelButton"] as String),
                        )
                    }
                    host().message(words[1], message) { println("< ${words[1].substringAfterLast('.')}: ${Host.toJson(it)}") }
                }
                "prompt" -> {
                    // Null until printShown has seen a prompt, in which case the answer is
                    // dropped.
                    val callback = prompt?.callback
                    when (words[1]) {
                        "ok" -> callback?.onAuthenticationSucceeded()
                        "fail" -> callback?.onAuthenticationFailed()
                        else -> callback?.onAuthenticationError(BIOMETRIC_ERROR_LOCKOUT, line.split(Regex("\\s+"), limit = 3)[2])
                    }
                    host().settle()
                }
                "write" -> File(words[1]).apply { parentFile!!.mkdirs() }.writeText(line.split(Regex("\\s+"), limit = 3)[2])
                "ls" -> File(words[1]).walk().filter { it.isFile }.sorted().forEach {
                    println("  ${it.relativeTo(File(words[1]))} ${it.length()}")
                }
                "pick" -> if (words[1] == "cancel") host().pick(null) else {
                    // Reads the intent the app started for a result, without removing it, to learn
                    // which picker it opened.
                    val started = shadowOf(host().activity).peekNextStartedActivityForResult().intent
                    val path = words[2]
                    when (started.action) {
                        Intent.ACTION_OPEN_DOCUMENT_TREE -> {
                            File(FilesDocumentsProvider.folder(host().app), path).mkdirs()
                            // A readonly pick leaves out the write bit, so the grant is read plus
                            // persistable only.
                            val grant = if (words.getOrNull(3) == "readonly") 0 else Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            host().pick(FilesDocumentsProvider.treeUri(path), Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or grant)
                        }
                        // The document file is created empty first, so the picked URI names a file
                        // that exists.
                        Intent.ACTION_CREATE_DOCUMENT -> {
                            File(FilesDocumentsProvider.folder(host().app), path).apply { parentFile!!.mkdirs() }.createNewFile()
                            host().pick(FilesDocumentsProvider.documentUri(path), Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                        }
                        else -> host().pick(FilesDocumentsProvider.documentUri(path))
                    }
                }
                "grant", "deny" -> host().permission(
                    if ('.' in words[1]) words[1] else "android.permission.${words[1]}", words[0] == "grant",
                )
                "provider" -> shadowOf(locations()).setProviderEnabled(words[1], words[2] == "on")
                "fix" -> {
                    // A fix is sent through both network and GPS so the app receives it from
                    // whichever provider it listens on.
                    for (provider in listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)) {
                        shadowOf(locations()).simulateLocation(Location(provider).apply {
                            latitude = words[1].toDouble()
                            longitude = words[2].toDouble()
                        })
                    }
                    host().settle()
                }
                "debuggable" -> debuggable = true
                "advance" -> {
                    // Moves the main looper's clock forward by the given milliseconds, running
                    // tasks that fall due in that span.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(words[1].toLong()))
                    host().settle()
                }
                "dialog" -> {
                    (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?)
                        ?.getButton(AlertDialog.BUTTON_NEGATIVE)?.performClick()
                    host().settle()
                }
                "approve" -> {
                    // Prints no review manager when TEST_CHANNEL is null.
                    println("< approve: ${BackupKeyStore.TEST_CHANNEL?.approveReview(words[1]) ?: "no review manager"}")
                    host().settle()
                }
                "totp" -> {
                    // Kept in last so a following line can send the code as $answer.
                    last = totp(secret!!)
                    println("< totp: $last")
                }
                "reseal" -> {
                    // last must be the map from a previous answer, holding envelope.wrappedKey and
                    // recipientPem; it is replaced by the sealed key string.
                    last = reseal(last as Map<*, *>)
                    println("< reseal: sealed key ready")
                }
                else -> println("? unknown line")
            }
            // Runs after every handled line, unknown ones included.
            printShown()
        }
        // Takes the activity through pause, stop and destroy, but only if some line created the
        // Host.
        host?.controller?.pause()?.stop()?.destroy()
    }

    /** What the app started or showed during the last line, each on its own line. */
    private fun printShown() {
        val activity = host?.activity ?: return
        // Pops every started intent until none is left, so later lines never print it again, and
        // reverses the list before printing.
        generateSequence { shadowOf(activity).nextStartedActivity }.toList().asReversed()
            .forEach { println("  opens: ${describe(it)}") }
        // getShownDialogs keeps growing, so dropping the count already printed leaves only new
        // ones; a dialog that is not an AlertDialog makes the cast throw.
        ShadowDialog.getShownDialogs().drop(dialogs).forEach {
            val dialog = shadowOf(it as AlertDialog)
            println("  shows: dialog \"${dialog.title}\": \"${dialog.message}\"")
        }
        dialogs = ShadowDialog.getShownDialogs().size
        val shown = host!!.localAuth.authSession?.biometricPrompt
        // A prompt is printed only when a different BiometricPrompt object appears, so a second
        // authenticate on the same object prints nothing.
        if (shown == null || shown === prompt) return
        prompt = shown
        // The prompt is recorded even when nothing is shown, so prompt lines can still reach its
        // callback.
        val info = shown.shown ?: return
        println("  shows: prompt \"${info.title}\": \"${info.description}\"" +
            (info.negativeButtonText?.let { ", button \"$it\"" } ?: "") +
            (if (info.allowedAuthenticators and DEVICE_CREDENTIAL != 0) ", device credential" else ""))
    }

    /**
     * A chooser is printed with its title and then the intent it wraps, described recursively; the
     * !! throws if it wraps none.
     */
    private fun describe(intent: Intent): String = if (intent.action == Intent.ACTION_CHOOSER) {
        "chooser \"${intent.getCharSequenceExtra(Intent.EXTRA_TITLE)}\": " +
            describe(intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!)
    } else {
        // Absent parts are left out: a send with type text/plain and text hi prints
        // android.intent.action.SEND text/plain text "hi".
        listOfNotNull(intent.action, intent.data, intent.type, intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.let { "text \"$it\"" })
            .joinToString(" ")
    }

    private fun locations() = host().activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** $files, $cache, $nobackup, $docs, $accountPem, $answer and $answer.<key> in a line. */
    private fun expand(line: String): String {
        // Lines without $ return here before host() is called, so they do not create the Host.
        if ('$' !in line) return line
        val context = host().app
        // A bare $answer gives last.toString(), and $answer.id gives last["id"] when last is a
        // map, so {id=7} gives 7; otherwise the text null. The PEM's newlines become \n so the key
        // fits in a JSON string on one line.
        return line.replace("\$files", context.filesDir.path).replace("\$cache", context.cacheDir.path)
            .replace("\$nobackup", context.noBackupFilesDir.path)
            .replace("\$accountPem", pem(account.public.encoded).replace("\n", "\\n"))
            .replace(Regex("\\\$answer(\\.\\w+)?")) { match ->
                val key = match.groupValues[1].removePrefix(".")
                (if (key.isEmpty()) last else (last as? Map<*, *>)?.get(key)).toString()
            }
    }

    /**
     * The account holder's part of a recovery: unwraps the backup secret with the account's
     * private key (OAEP SHA-256) and seals it again for the device's recipient key (OAEP SHA-1).
     */
    private fun reseal(request: Map<*, *>): String {
        // The same URL-safe, unpadded, unwrapped form decodes the wrapped key and encodes the
        // result.
        val flags = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
        val wrapped = Base64.decode((request["envelope"] as Map<*, *>)["wrappedKey"] as String, flags)
        val secret = Cipher.getInstance("RSA/ECB/OAEPPadding").run {
            // Both the OAEP digest and the MGF1 digest are SHA-256; if they differ from the
            // sealing side, doFinal throws BadPaddingException.
            init(Cipher.DECRYPT_MODE, account.private, OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT))
            doFinal(wrapped)
        }
        // The armour lines and all whitespace are stripped from the PEM, and the rest decodes as
        // an X.509 SubjectPublicKeyInfo.
        val recipient = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(
            Base64.decode((request["recipientPem"] as String).replace(Regex("-----[^-]+-----|\\s"), ""), Base64.DEFAULT),
        ))
        return Cipher.getInstance("RSA/ECB/OAEPPadding").run {
            init(Cipher.ENCRYPT_MODE, recipient, OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT))
            Base64.encodeToString(doFinal(secret), flags)
        }
    }

    /** The authenticator app's part: the current six-digit code of a base32 secret (RFC 6238). */
    private fun totp(base32: String): String {
        // Each base32 letter becomes 5 bits, so AB gives 00000 then 00001.
        val bits = base32.map { "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(it).toString(2).padStart(5, '0') }.joinToString("")
        // A trailing group shorter than 8 bits is dropped: 16 letters make 80 bits, or 10 bytes,
        // while AB's 10 bits give one byte.
        val key = bits.chunked(8).filter { it.length == 8 }.map { it.toInt(2).toByte() }.toByteArray()
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key, "HmacSHA1")) }
        // The counter is whole 30-second steps since the epoch, as an 8-byte big-endian value.
        val hash = mac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30000).array())
        // The low 4 bits of the last byte pick an offset from 0 to 15, so the 4 bytes read stay
        // inside the 20-byte SHA-1 result.
        val offset = hash.last().toInt() and 15
        // Masking the sign bit leaves a 31-bit non-negative number.
        val value = ByteBuffer.wrap(hash, offset, 4).int and 0x7fffffff
        // Keeps six digits with zeros in front, so 1234 gives 001234.
        return (value % 1000000).toString().padStart(6, '0')
    }

    /**
     * NO_WRAP keeps the Base64 body on one line between the armour lines.
     */
    private fun pem(der: ByteArray) =
        "-----BEGIN PUBLIC KEY-----\n${Base64.encodeToString(der, Base64.NO_WRAP)}\n-----END PUBLIC KEY-----\n"
}
