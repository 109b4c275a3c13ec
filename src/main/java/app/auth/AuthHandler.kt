/*
 * Answers local-authentication channel messages for a LocalAuthPlugin host, with the behaviour
 * fixed per instance by kind. Kinds 0 to 3 are synchronous queries: device support, biometric
 * hardware presence, stopping authentication and enrolled biometric strengths. Each wraps its
 * result with Replies.wrap, or on any Throwable replies with a three-element error list. Any other
 * kind starts a prompt. It checks the plugin's state, sets authInProgress, builds an AuthSession
 * tied to the activity's lifecycle, and leaves completion to a kind-0 MethodCallRouter, whose
 * complete clears both the flag and the session.
 */
package app.auth

import android.hardware.biometrics.BiometricManager
import android.os.Build
import android.util.Log

import androidx.biometric.BiometricPrompt
import androidx.fragment.app.FragmentActivity

import java.util.ArrayList

import io.flutter.plugin.common.BasicMessageChannel

/**
 * Message handler for the local authentication channels. [kind] selects the call:
 * device support, biometric hardware, stopping authentication, enrolled biometrics,
 * or starting an authentication.
 */
class AuthHandler(
    val host: AuthHostContract,
    val kind: Int,
) : BasicMessageChannel.MessageHandler<Any?> {
    /**
     * Handles one channel message and sends the wrapped result, or the error details, through [callbacks].
     */
    override fun onMessage(
        message: Any?,
        callbacks: BasicMessageChannel.Reply<Any?>,
    ) {
        // The message payload is read only in the else branch; the four query kinds ignore it.
        when (kind) {
            2 -> {
                var replyMap: List<Any?>

                try {
                    // Whatever stopAuthentication returns is wrapped and sent; if it throws, the
                    // error list below is sent instead.
                    val result = (host as LocalAuthPlugin).stopAuthentication()
                    replyMap = Replies.wrap(result)
                } catch (exception: Throwable) {
                    // Error replies hold three strings: the exception's simple class name, its
                    // toString text, and a detail line with the cause and the full stack trace
                    // from Log.getStackTraceString.
                    replyMap =
                        listOf(
                            exception.javaClass.simpleName,
                            exception.toString(),
                            "Cause: ${exception.cause}, Stacktrace: ${Log.getStackTraceString(exception)}",
                        )
                }
                callbacks.reply(replyMap)
            }
            0 -> {
                var replyMap: List<Any?>

                try {
                    val plugin = host as LocalAuthPlugin
                    // Support means a secure keyguard or a weak biometric that can authenticate
                    // now. A null manager makes its side false through the safe call, so no
                    // keyguardManager plus BIOMETRIC_SUCCESS still gives true.
                    val result =
                        (plugin.keyguardManager?.isDeviceSecure == true) ||
                            (
                                plugin.biometricManager?.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) ==
                                    BiometricManager.BIOMETRIC_SUCCESS
                            )
                    replyMap = Replies.wrap(result)
                } catch (exception: Throwable) {
                    replyMap =
                        listOf(
                            exception.javaClass.simpleName,
                            exception.toString(),
                            "Cause: ${exception.cause}, Stacktrace: ${Log.getStackTraceString(exception)}",
                        )
                }
                callbacks.reply(replyMap)
            }
            3 -> {
                var replyMap: List<Any?>

                try {
                    val plugin = host as LocalAuthPlugin
                    // A missing biometric manager yields null, which differs from the empty list
                    // returned when neither strength succeeds.
                    val resultList: ArrayList<BiometricType>? =
                        if (plugin.biometricManager == null) {
                            null
                        } else {
                            ArrayList<BiometricType>().apply {
                                // Each strength is probed separately, so a device passing both
                                // checks reports WEAK then STRONG in that order.
                                if (plugin.biometricManager!!.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) ==
                                    BiometricManager.BIOMETRIC_SUCCESS
                                ) {
                                    add(BiometricType.WEAK)
                                }
                                if (plugin.biometricManager!!.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) ==
                                    BiometricManager.BIOMETRIC_SUCCESS
                                ) {
                                    add(BiometricType.STRONG)
                                }
                            }
                        }
                    replyMap = Replies.wrap(resultList)
                } catch (exception: Throwable) {
                    replyMap =
                        listOf(
                            exception.javaClass.simpleName,
                            exception.toString(),
                            "Cause: ${exception.cause}, Stacktrace: ${Log.getStackTraceString(exception)}",
                        )
                }
                callbacks.reply(replyMap)
            }
            1 -> {
                var replyMap: List<Any?>

                try {
                    val manager = (host as LocalAuthPlugin).biometricManager
                    // Hardware counts as present for any result except
                    // BIOMETRIC_ERROR_NO_HARDWARE. A device with a sensor but nothing enrolled
                    // (BIOMETRIC_ERROR_NONE_ENROLLED) therefore answers true.
                    val result =
                        manager != null &&
                            manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) !=
                            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE
                    replyMap = Replies.wrap(result)
                } catch (exception: Throwable) {
                    replyMap =
                        listOf(
                            exception.javaClass.simpleName,
                            exception.toString(),
                            "Cause: ${exception.cause}, Stacktrace: ${Log.getStackTraceString(exception)}",
                        )
                }
                callbacks.reply(replyMap)
            }
            else -> {
                // Authentication messages must be a list with AuthOptions at index 0 and
                // AuthStrings at index 1; any other shape fails these casts with an exception.
                val args = message as List<*>
                val options = args[0] as AuthOptions
                val strings = args[1] as AuthStrings
                // AuthCallback wraps the channel reply, so the early exits below and the later
                // session completion answer through the same callbacks.
                val result = AuthCallback(callbacks)
                val plugin = host as LocalAuthPlugin

                // Only one prompt may run at a time. The flag set further down stays true until
                // MethodCallRouter.complete clears it.
                if (plugin.authInProgress.get()) {
                    AuthCallbacks.complete(result, AuthResult(AuthError.ALREADY_IN_PROGRESS, null))
                    return
                }

                if (plugin.activity == null || plugin.activity?.isFinishing == true) {
                    AuthCallbacks.complete(result, AuthResult(AuthError.NO_ACTIVITY, null))
                    return
                }

                // The prompt below is built from a FragmentActivity, so any other activity type
                // is refused here.
                if (plugin.activity !is FragmentActivity) {
                    AuthCallbacks.complete(result, AuthResult(AuthError.NOT_FRAGMENT_ACTIVITY, null))
                    return
                }

                // A secure lock screen or an available weak biometric counts as a credential
                val hasCredentials =
                    (plugin.keyguardManager?.isDeviceSecure == true) ||
                        (
                            plugin.biometricManager?.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) ==
                                BiometricManager.BIOMETRIC_SUCCESS
                        )

                if (!hasCredentials) {
                    AuthCallbacks.complete(result, AuthResult(AuthError.NO_CREDENTIALS, null))
                    return
                }

                // The flag is set only after every precondition has passed, so none of the early
                // returns above leaves it set.
                plugin.authInProgress.set(true)

                // Completion callback for the authentication session
                val resolver = MethodCallRouter(0, plugin, result)

                // Decides whether device credentials are offered with biometrics. Never when
                // biometricOnly is set; below Android R, whenever the keyguard is secure; from R
                // on, only when DEVICE_CREDENTIAL authentication succeeds.
                val weak =
                    if (options.biometricOnly) {
                        false
                    } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        plugin.keyguardManager?.isDeviceSecure == true
                    } else {
                        plugin.biometricManager?.canAuthenticate(BiometricManager.Authenticators.DEVICE_CREDENTIAL) ==
                            BiometricManager.BIOMETRIC_SUCCESS
                    }

                val session =
                    AuthSession(
                        plugin.lifecycle,
                        plugin.activity as FragmentActivity,
                        options,
                        strings,
                        resolver,
                        weak,
                    )

                // The session stays on the plugin until MethodCallRouter.complete resets it to
                // null.
                plugin.authSession = session

                // The session observes the plugin's lifecycle when there is one; otherwise it is
                // registered for activity lifecycle callbacks on the application.
                if (plugin.lifecycle != null) {
                    plugin.lifecycle?.addObserver(session)
                } else {
                    (plugin.activity as FragmentActivity).application.registerActivityLifecycleCallbacks(session)
                }

                // The prompt is created after the session is registered, runs on the session's
                // executor with the session as its callback, and is shown with the session's
                // promptInfo.
                session.biometricPrompt = BiometricPrompt(plugin.activity as FragmentActivity, session.executor, session)
                session.biometricPrompt.authenticate(session.promptInfo)
            }
        }
    }
}
