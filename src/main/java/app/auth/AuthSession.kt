/*
 * One authentication attempt that acts as the prompt's callback and is registered either as an
 * observer on the given Lifecycle or, when that is null, on the application's activity callbacks.
 * The first prompt result becomes an AuthResult and goes to completion. The done flag lets
 * complete answer at most once and lets stop silence any later result. Both paths unregister from
 * the registry that matches lifecycle. biometricPrompt must be assigned from outside before stop
 * is called.
 */
package app.auth

import android.app.Activity
import android.app.Application
import android.hardware.biometrics.BiometricManager
import android.os.Bundle

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle

import androidx.biometric.BiometricPrompt
import androidx.fragment.app.FragmentActivity

import java.util.concurrent.Executor

/**
 * One authentication: builds the prompt from [strings] and answers [completion] once, on the
 * prompt's success, failure or error. [allowCredentials] lets the device credential stand beside
 * biometrics.
 */
class AuthSession(
    val lifecycle: Lifecycle?,
    val activity: FragmentActivity,
    val options: AuthOptions,
    val strings: AuthStrings,
    val completion: MethodCallRouter,
    val allowCredentials: Boolean,
) : BiometricPrompt.AuthenticationCallback(),
    DefaultLifecycleObserver,
    Application.ActivityLifecycleCallbacks {
    val executor: Executor = activity.mainExecutor

    // With the device credential allowed the prompt has no cancel button
    val promptInfo =
        BiometricPrompt.PromptInfo(
            strings.signInTitle,
            strings.reason,
            if (allowCredentials) null else strings.cancelButton,
            if (allowCredentials) {
                // Accepts weak-class biometrics or the device credential, so either one satisfies
                // the prompt.
                BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL
            } else {
                // Biometrics only, which is why this branch pairs with a non-null cancel text.
                BiometricManager.Authenticators.BIOMETRIC_WEAK
            },
        )

    /**
     * Not assigned in this class; stop() dereferences it, so it must be set before stop runs.
     */
    lateinit var biometricPrompt: BiometricPrompt

    /**
     * Becomes true on the first complete or on stop, and never goes back to false.
     */
    private var done = false

    override fun onAuthenticationSucceeded() = complete(AuthResult(AuthError.SUCCESS, null))

    /**
     * A single rejected attempt already ends the session, because complete sets done; a later
     * success from the same prompt is then dropped.
     */
    override fun onAuthenticationFailed() = complete(AuthResult(AuthError.FAILURE, null))

    override fun onAuthenticationError(
        errorCode: Int,
        errString: CharSequence,
    ) = complete(AuthResult(AuthError.ERROR, errString.toString()))

    /**
     * Takes the prompt down without answering; later prompt results are ignored.
     */
    fun stop() {
        // Set before cancelling, so any error the cancelled prompt reports afterwards finds done
        // true and goes unanswered.
        done = true
        unregister()
        biometricPrompt.cancelAuthentication()
    }

    private fun complete(result: AuthResult) {
        // Guards against a second answer, for example an error callback arriving after a success.
        if (done) {
            return
        }
        done = true
        unregister()
        completion.complete(result)
    }

    /**
     * Removes the session from the same registry the constructor's lifecycle choice implies: the
     * Lifecycle when one exists, otherwise the application.
     */
    private fun unregister() {
        if (lifecycle != null) {
            lifecycle.removeObserver(this)
        } else {
            activity.application.unregisterActivityLifecycleCallbacks(this)
        }
    }

    /**
     * All activity callbacks are empty; the session reacts to none of these events.
     */
    override fun onActivityCreated(
        activity: Activity,
        savedInstanceState: Bundle?,
    ) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(
        activity: Activity,
        outState: Bundle,
    ) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
