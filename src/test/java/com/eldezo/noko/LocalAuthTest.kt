/*
 * Drives the local_auth_android Pigeon message channels through Host.message, which passes a
 * message to the handler MainActivity registered and returns its reply after settling. Each reply
 * is a one-element list wrapping the result, such as [true] or [AuthResult]. The tests adjust the
 * LocalAuthPlugin that Host.localAuth exposes, through Robolectric's BiometricManager and
 * KeyguardManager shadows and the plugin's activity, authInProgress and authSession. An
 * authenticate call replies only when its prompt callback fires, so start collects replies into a
 * list instead of returning one.
 */
package com.eldezo.noko

import android.app.Activity
import android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_WEAK
import android.hardware.biometrics.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import android.hardware.biometrics.BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED
import app.auth.AuthError
import app.auth.AuthError.ALREADY_IN_PROGRESS
import app.auth.AuthError.NOT_FRAGMENT_ACTIVITY
import app.auth.AuthError.NO_ACTIVITY
import app.auth.AuthError.NO_CREDENTIALS
import app.auth.AuthHandler
import app.auth.AuthOptions
import app.auth.AuthResult
import app.auth.AuthStrings
import app.auth.BiometricType.STRONG
import app.auth.BiometricType.WEAK
import app.auth.LocalAuthPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

@RunWith(RobolectricTestRunner::class)
class LocalAuthTest {
    private val host = Host()
    /**
     * Pigeon channel name for one LocalAuthApi method.
     */
    private fun ch(method: String) = "dev.flutter.pigeon.local_auth_android.LocalAuthApi.$method"
    private val plugin = host.localAuth
    /**
     * Shadow of the plugin's BiometricManager, used to change what it reports.
     */
    private val biometrics = Shadow.extract<ShadowBiometricManager>(plugin.biometricManager)
    private fun ask(method: String, message: Any? = null) = host.message(ch(method), message)
    /**
     * The assertions below show how these strings are used: the first becomes the prompt's
     * description, the second its title, and the third the negative button text.
     */
    private fun request(biometricOnly: Boolean) = listOf(AuthOptions(biometricOnly), AuthStrings("Open the till", "NOKO", "Cancel"))
    /**
     * Expected reply for a failure: a one-element list holding the AuthResult.
     */
    private fun answer(code: AuthError, message: String? = null) = listOf(AuthResult(code, message))

    /** Starts a session on the program's MainActivity; its replies land in the returned list. */
    private fun start(biometricOnly: Boolean): MutableList<Any?> =
        mutableListOf<Any?>().also { replies -> host.message(ch("authenticate"), request(biometricOnly)) { replies += it } }

    @Test
    fun isDeviceSupported() {
        // With Robolectric's defaults, the device counts as supported.
        assertEquals(listOf(true), ask("isDeviceSupported"))
        biometrics.setCanAuthenticate(false)
        // Once biometrics cannot authenticate and the keyguard is not secure, the device is
        // unsupported; a secure keyguard alone makes it supported again.
        assertEquals(listOf(false), ask("isDeviceSupported"))
        shadowOf(plugin.keyguardManager).setIsDeviceSecure(true)
        assertEquals(listOf(true), ask("isDeviceSupported"))
    }

    @Test
    fun deviceCanSupportBiometrics() {
        // With this authenticator status set, the answer is still true.
        biometrics.setAuthenticatorType(BIOMETRIC_ERROR_NONE_ENROLLED)
        assertEquals(listOf(true), ask("deviceCanSupportBiometrics"))
        biometrics.setAuthenticatorType(0)
        biometrics.setCanAuthenticate(false)
        shadowOf(plugin.keyguardManager).setIsDeviceSecure(true)
        // With the type set to 0 and biometrics unable to authenticate, a secure keyguard does not
        // count, so the answer is false.
        assertEquals(listOf(false), ask("deviceCanSupportBiometrics"))
    }

    @Test
    fun getEnrolledBiometrics() {
        // The default shadow reports both weak and strong as enrolled.
        assertEquals(listOf(listOf(WEAK, STRONG)), ask("getEnrolledBiometrics"))
        biometrics.setAuthenticatorType(BIOMETRIC_ERROR_NONE_ENROLLED)
        assertEquals(listOf(emptyList<Any>()), ask("getEnrolledBiometrics"))
        var none: Any? = null
        // An AuthHandler over a LocalAuthPlugin built from nulls replies with a list holding only
        // null.
        AuthHandler(LocalAuthPlugin(null, null, null, null), 3).onMessage(null) { none = it }
        assertEquals(listOf(null), none)
    }

    @Test
    fun authenticateChecksInOrder() {
        // Each step removes one cause of failure, so the answers show the order of the checks: in
        // progress, then no activity, then an activity that is not a FragmentActivity, then no
        // credentials.
        biometrics.setCanAuthenticate(false)
        plugin.activity = null
        plugin.authInProgress.set(true)
        assertEquals(answer(ALREADY_IN_PROGRESS), ask("authenticate", request(false)))
        plugin.authInProgress.set(false)
        assertEquals(answer(NO_ACTIVITY), ask("authenticate", request(false)))
        // A plain Activity rather than MainActivity, to reach the fragment-activity check.
        plugin.activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertEquals(answer(NOT_FRAGMENT_ACTIVITY), ask("authenticate", request(false)))
        plugin.activity = host.activity
        // Biometrics were disabled at the start and the keyguard is not secure, so there are no
        // credentials.
        assertEquals(answer(NO_CREDENTIALS), ask("authenticate", request(false)))
        // A finished MainActivity counts as no activity.
        host.activity.finish()
        assertEquals(answer(NO_ACTIVITY), ask("authenticate", request(false)))
        // None of these refusals leaves the in-progress flag set.
        assertFalse(plugin.authInProgress.get())
    }

    @Test
    fun authenticateSessionAnswersOnce() {
        val replies = start(biometricOnly = false)
        // shown records what the prompt displayed, and callback lets the test fire results by
        // hand.
        val prompt = plugin.authSession!!.biometricPrompt
        // Without biometricOnly, the prompt allows weak biometrics or the device credential and
        // has no negative button text.
        assertEquals(listOf("NOKO", "Open the till", null, BIOMETRIC_WEAK or DEVICE_CREDENTIAL),
            prompt.shown!!.run { listOf(title, description, negativeButtonText, allowedAuthenticators) })
        // Until the callback fires, the session is in progress and nothing has replied.
        assertTrue(plugin.authInProgress.get() && replies.isEmpty())
        prompt.callback.onAuthenticationError(7, "Too many attempts")
        // The success that arrives after the error is ignored: only the error reply is sent, the
        // session is dropped and the flag is cleared.
        prompt.callback.onAuthenticationSucceeded()
        assertEquals(listOf(answer(AuthError.ERROR, "Too many attempts")), replies)
        assertFalse(plugin.authInProgress.get())
        assertNull(plugin.authSession)
    }

    @Test
    fun stopAuthentication() {
        // With no session open, stopAuthentication answers false.
        assertEquals(listOf(false), ask("stopAuthentication"))
        val replies = start(biometricOnly = true)
        val prompt = plugin.authSession!!.biometricPrompt
        // biometricOnly limits the prompt to weak biometrics and adds the Cancel button.
        assertEquals("Cancel" to BIOMETRIC_WEAK, prompt.shown!!.run { negativeButtonText to allowedAuthenticators })
        // Stopping an open session answers true, hides the prompt and clears the flag.
        assertEquals(listOf(true), ask("stopAuthentication"))
        assertNull(prompt.shown)
        assertFalse(plugin.authInProgress.get())
        // A late success after stop sends no reply.
        prompt.callback.onAuthenticationSucceeded()
        assertTrue(replies.isEmpty())
        assertEquals(listOf(false), ask("stopAuthentication"))
    }
}
