/*
 * Routes several unrelated callbacks through one class, choosing behaviour by kind and casting
 * target and argument to the types that kind expects. b passes target to the listener held in
 * argument. g starts asynchronous work with the given completer and returns a label string.
 * updateInputFormat picks a renderer's input format from a surface request. onMethodCall serves a
 * method channel with a debug-only owner review flow, a clock snapshot and PIN hashing under a
 * keystore-held HMAC key, while complete finishes an authentication session started by
 * AuthHandler.
 */
package app.auth

import android.app.AlertDialog
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Handler
import android.os.SystemClock
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties

import app.backup.RemoteShopStore
import app.backup.ReviewRecord

import app.telsarex.backup.HexEncoder

import com.eldezo.noko.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import h0.c0_2
import h0.e2_2
import h0.l_2
import h0.u1_2
import h0.w_2
import h0.y_2

import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicReference
import java.util.regex.Pattern

import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey

import k7.p_2

import n0.f1_2
import n0.g0_2
import n0.g1_2

/**
 * Callback shared by several channels and camera setup steps; [kind] selects the behaviour.
 */
class MethodCallRouter(
    val kind: Int,
    val target: Any?,
    val argument: Any?,
) : g1.j_2,
    f1_2,
    MethodChannel.MethodCallHandler {
    /**
     * Switches the renderer's input format to YUV when the surface request and [info] both allow it.
     */
    fun updateInputFormat(info: l_2) {
        // Target must be the renderer and argument the surface request; any other pairing throws
        // ClassCastException.
        val renderer = target as x0.c_2
        val surfaceRequest = argument as e2_2
        // YUV is chosen only when surfaceRequest.c.a() and info.d are both true; otherwise the
        // format stays DEFAULT.
        var format = z0.f_2.DEFAULT
        if (surfaceRequest.c.a() && info.d) {
            format = z0.f_2.YUV
        }
        val state = renderer.a
        z0.i_2.d(state.a, true)
        z0.i_2.c(state.c)
        // Assigning and calling state.l happen only when the format changes, so a repeat call with
        // the same format skips both.
        if (state.l != format) {
            state.l = format
            state.l(state.m)
        }
    }

    override fun b(item: g1_2) {
        // Kind 2 expects a u1_2 target and every other kind an a_2 from the editing package. In
        // both cases the listener receives target, not the item passed in.
        when (kind) {
            2 -> {
                val target = target as u1_2
                val listener = argument as f1_2
                listener.b(target)
            }
            else -> {
                val target = target as io.flutter.plugin.editing.a_2
                val listener = argument as f1_2
                listener.b(target)
            }
        }
    }

    override fun g(completer: g1.i_2): Any =
        when (kind) {
            3 -> {
                // Kind 3 only stores the completer in the shared AtomicReference for later use and
                // returns a label containing the request's hash code.
                val row = target as e2_2
                (argument as AtomicReference<Any?>).set(completer)
                "SurfaceRequest-surface-recreation(${row.hashCode()})"
            }
            1 -> {
                val target = target as y_2
                val context = argument as Context
                // The start time is read from elapsedRealtime when the task is built, before it
                // runs on target.d's executor.
                target.d.execute(w_2(target, context, target.d, 1, completer, SystemClock.elapsedRealtime()))
                "CameraX initInternal"
            }
            6 -> {
                val target = target as p_2
                val engine = argument as String
                target.e(l7.d_2(2, completer, target))
                // Kind 6 returns the string argument itself as the label.
                engine
            }
            7 -> {
                val target = target as x0.c_2
                val text = argument as c0_2
                target.b(e2.m_2(target, text, completer), g0_2())
                "Init GlRenderer"
            }
            else -> {
                // Every kind other than 1, 3, 6 and 7 lands here, including 9 from the secondary
                // constructor below.
                val target = target as y0.e_2
                val text = argument as c0_2
                target.b(e2.m_2(target, text, completer), g0_2())
                "Init GlRenderer"
            }
        }

    /**
     * The secondary constructors fix the kind: 7 for an x0.c_2 renderer and 9 for a y0.e_2 one,
     * both with a c0_2 config.
     */
    constructor(renderer: x0.c_2, config: c0_2) : this(7, renderer, config)

    constructor(renderer: y0.e_2, config: c0_2) : this(9, renderer, config)

    /**
     * Handles a method call from the Flutter side: development owner reviews, the clock and PIN protection.
     */
    override fun onMethodCall(
        methodCall: MethodCall,
        result: MethodChannel.Result,
    ) {
        // Whatever the kind, this handler requires target to be the MainActivity and argument the
        // RemoteShopStore.
        val activity = target as MainActivity
        val argument = argument as RemoteShopStore
        val call = methodCall.method
        // The ownerReview slots hold: first the Context, second a Handler, third the pending
        // ReviewRecord, fourth the dialog, and fifth a map from proof strings to ReviewRecord.
        val ownerReview = activity.ownerReview
        if (ownerReview != null) {
            val context = ownerReview.first as Context
            @Suppress("UNCHECKED_CAST")
            val events = ownerReview.fifth as LinkedHashMap<Any?, Any?>
            // With the owner review state, review calls are answered entirely inside this block.
            // Without one they reach the when below, whose else branch answers them.
            if (call in
                arrayOf(
                    "requestDevelopmentOwnerReview",
                    "consumeDevelopmentOwnerReview",
                    "pendingDevelopmentOwnerReview",
                )
            ) {
                run {
                    // Reviews are only offered in debuggable builds
                    if ((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                        // Returns the stored review's id, device and purpose, or null when nothing
                        // is pending.
                        if (call == "pendingDevelopmentOwnerReview") {
                            val pendingReview = ownerReview.third as ReviewRecord?
                            result.success(
                                pendingReview?.let {
                                    mapOf(
                                        "requestId" to it.id,
                                        "deviceLocalId" to it.device,
                                        "purpose" to it.purpose,
                                    )
                                },
                            )
                            return@run
                        }
                        // A missing argument becomes an empty string, so an absent deviceLocalId
                        // fails the isBlank check below.
                        val deviceLocalId = methodCall.argument<Any?>("deviceLocalId") as String? ?: ""
                        val purpose = methodCall.argument<Any?>("purpose") as String? ?: ""
                        // Both request and consume must name a non-blank device and one of the two
                        // allowed purposes; for example, purpose "staff_login" is refused.
                        if (deviceLocalId.isBlank() ||
                            purpose !in arrayOf("staff_setup", "staff_owner_recovery")
                        ) {
                            result.error("STAFF_REVIEW_DENIED", "Invalid review binding", null)
                            return@run
                        }
                        if (call == "consumeDevelopmentOwnerReview") {
                            // The record is removed before it is checked, so each proof is
                            // single-use: a second consume with the same proof finds nothing and
                            // is denied, even if the first attempt also failed.
                            val proof = methodCall.argument<Any?>("proof") as String?
                            val review = events.remove(proof ?: "") as ReviewRecord?
                            // A proof is accepted only for the binding it was approved for, and
                            // before that review's deadline.
                            if (review != null && review.device == deviceLocalId && review.purpose == purpose &&
                                SystemClock.elapsedRealtime() < review.deadline
                            ) {
                                result.success(true)
                                return@run
                            }
                            result.error("STAFF_REVIEW_DENIED", "Fresh bound review required", null)
                            return@run
                        }
                        // A new request discards any earlier pending review and every unconsumed
                        // proof before issuing a fresh one.
                        ownerReview.reset()
                        events.clear()
                        // The 24 random bytes are joined through HexEncoder into the token that
                        // becomes the record's id.
                        val bytes = ByteArray(24)
                        SecureRandom().nextBytes(bytes)
                        val token = bytes.joinToString("", transform = HexEncoder())
                        // The deadline is elapsedRealtime plus 180,000 ms, so a request at 10,000
                        // ms elapsed expires at 190,000 ms. Elapsed time does not move when the
                        // wall clock is changed.
                        val review =
                            ReviewRecord(
                                token,
                                deviceLocalId,
                                purpose,
                                SystemClock.elapsedRealtime() + 3 * 60 * 1_000L,
                                result,
                            )
                        ownerReview.third = review
                        val dialog =
                            AlertDialog
                                .Builder(context)
                                .setTitle("Verify owner")
                                .setMessage("Waiting for owner approval on the connected computer.")
                                .setNegativeButton("Cancel") { _, _ -> ownerReview.reset() }
                                .setOnCancelListener { ownerReview.reset() }
                                .create()

                        ownerReview.fourth = dialog
                        // Both the Cancel button and cancelling the dialog reset the owner review
                        // state.
                        dialog?.show()

                        // Expires the review after three minutes
                        (ownerReview.second as Handler).postDelayed(
                            ReviewExpiry(ownerReview, review),
                            3 * 60 * 1_000L,
                        )
                        // This leaves result unanswered; the stored result is answered later
                        // through the review.
                        return
                    }
                    // In non-debuggable builds, all three review calls end at this denial.
                    result.error("STAFF_REVIEW_DENIED", "Development review unavailable", null)
                }
                // Returning here keeps review calls out of the when below whenever ownerReview
                // exists.
                return
            }
        }
        // clock reports wall time, elapsed time and BOOT_COUNT as a string, which is "-1" when the
        // setting is absent.
        when (call) {
            "clock" ->
                result.success(
                    mapOf(
                        "wall" to System.currentTimeMillis(),
                        "elapsed" to SystemClock.elapsedRealtime(),
                        "boot" to Settings.Global.getInt(argument.activity.contentResolver, Settings.Global.BOOT_COUNT, -1).toString(),
                    ),
                )
            "protectPin" -> {
                val pin = methodCall.arguments as? String
                // The PIN must be 6 to 32 ASCII digits; "12345" and "12345a" are both rejected.
                if (pin == null || !Pattern.compile("^[0-9]{6,32}$").matcher(pin).matches()) {
                    result.error("STAFF_PIN_INVALID", "Private PIN is invalid", null)
                    return
                }
                try {
                    // load(null) initialises the Android keystore provider, which has no stream to
                    // read.
                    val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
                    val alias = "noko.local.staff.pin.pepper.v1"
                    // The HMAC-SHA256 key is created once under the alias and reused afterwards,
                    // so the same PIN always yields the same output on this device.
                    val key =
                        if (store.containsAlias(alias)) {
                            store.getKey(alias, null) as SecretKey
                        } else {
                            KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, "AndroidKeyStore").run {
                                init(
                                    KeyGenParameterSpec
                                        .Builder(
                                            alias,
                                            KeyProperties.PURPOSE_SIGN,
                                        ).setDigests(KeyProperties.DIGEST_SHA256)
                                        .build(),
                                )
                                generateKey()
                            }
                        }
                    val mac =
                        Mac.getInstance("HmacSHA256").apply {
                            init(key)
                            // The key must stay inside the keystore
                            if (key.encoded != null) error("Exportable key rejected")
                        }
                    // A fixed prefix is added to the PIN before hashing. The 32-byte MAC is sent
                    // as ints from 0 to 255 because Kotlin bytes are signed.
                    val bytes = mac.doFinal("noko-staff-local-v1:$pin".toByteArray(Charsets.UTF_8))
                    result.success(bytes.map { it.toInt() and 0xFF })
                } catch (_: Exception) {
                    // Any keystore, key-generation or MAC failure, including the exportable-key
                    // check, becomes this one generic error.
                    result.error(
                        "STAFF_SECURITY_UNAVAILABLE",
                        "Secure staff authorization unavailable",
                        null,
                    )
                }
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Kind 0: completes an authentication session, clearing the LocalAuthPlugin [target]'s
     * session state and answering the stored callback [argument] with [authResult].
     */
    fun complete(authResult: AuthResult) {
        val plugin = target as LocalAuthPlugin
        // The flag is cleared before the reply is sent, so a request that arrives after the reply
        // is not refused as already in progress.
        plugin.authInProgress.set(false)
        plugin.authSession = null
        AuthCallbacks.complete(argument as AuthCallback, authResult)
    }
}
