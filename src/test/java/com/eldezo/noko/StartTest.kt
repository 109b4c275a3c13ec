package com.eldezo.noko

import app.auth.AuthError.SUCCESS
import app.auth.AuthOptions
import app.auth.AuthResult
import app.auth.AuthStrings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun everyChannelAnswers() {
        // One Host serves every call, so the calls run against the same app in list order.
        val host = Host()
        val calls = listOf(
            "data_recovery" to "location", "owner_credit_authenticator" to "isEnrolled", "staff_security" to "clock",
            "device_authorization" to "load", "billing_device" to "load", "remote_shop_storage" to "load",
            "device_security" to "applicationId", "restock_location" to "openMap",
            "camera_permission" to "isPermanentlyDenied", "restock_share" to "share",
        )
        for ((channel, method) in calls) {
            // Every method gets an empty argument map, and only the answer's kind is checked,
            // never its value.
            val kind = host.call("noko/$channel", method, emptyMap<String, Any>()).kind
            assertTrue("$channel $method: $kind", kind == "success" || kind == "error")
        }
        val auth = "dev.flutter.pigeon.local_auth_android.LocalAuthApi."
        for (method in listOf("isDeviceSupported", "deviceCanSupportBiometrics", "getEnrolledBiometrics", "stopAuthentication")) {
            // These messages go with a null payload, and their reply is the return value.
            assertEquals(method, 1, (host.message(auth + method, null) as List<*>).size)
        }
        val strings = AuthStrings("Open the till", "NOKO", "Cancel")
        val replies = mutableListOf<Any?>()
        host.message(auth + "authenticate", listOf(AuthOptions(false), strings)) { replies += it }
        // The authenticate reply comes only through the callback, and nothing arrives before the
        // prompt is answered.
        assertTrue(replies.isEmpty())
        // Calling the kept callback stands in for the user passing the prompt; the !! fails the
        // test if no session was opened.
        host.localAuth.authSession!!.biometricPrompt.callback.onAuthenticationSucceeded()
        assertEquals(listOf(listOf(AuthResult(SUCCESS, null))), replies)
    }
}
