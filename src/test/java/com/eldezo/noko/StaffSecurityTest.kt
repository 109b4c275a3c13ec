/*
 * Tests the staff security channel's clock answer, its PIN protection with an Android Keystore
 * HMAC key, and its development owner reviews. requestDevelopmentOwnerReview shows a dialog and
 * gives no answer until the review ends. BackupKeyStore.TEST_CHANNEL approves the review by the
 * requestId that pendingDevelopmentOwnerReview reports. After settle, the proof reaches the
 * request's Answer, and consumeDevelopmentOwnerReview accepts it once for the same binding. Tests
 * that expect reviews to work build Host(true), which marks the app debuggable.
 */
package com.eldezo.noko

import android.app.AlertDialog
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import app.telsarex.backup.BackupKeyStore
import java.security.KeyStore
import java.time.Duration
import javax.crypto.Mac
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class StaffSecurityTest {
    private val channel = "noko/staff_security"
    /**
     * Binding of device id and purpose that a review and its proof belong to.
     */
    private val till = mapOf("deviceLocalId" to "till-1", "purpose" to "staff_setup")

    private fun Host.request(binding: Map<String, String> = till) = call(channel, "requestDevelopmentOwnerReview", binding)

    /**
     * Sends the binding plus the proof as a string and returns the rendered answer.
     */
    private fun Host.consume(proof: Any?, binding: Map<String, String> = till) =
        call(channel, "consumeDevelopmentOwnerReview", binding + ("proof" to proof.toString())).toString()

    /**
     * Requests a review, approves it through the test channel, and returns the proof that the
     * request then answers.
     */
    private fun Host.approved(): Any? {
        val answer = request()
        val id = (call(channel, "pendingDevelopmentOwnerReview").value as Map<*, *>)["requestId"] as String
        assertTrue(BackupKeyStore.TEST_CHANNEL!!.approveReview(id))
        // Runs the queued work so the proof is in the Answer before it is read.
        settle()
        return answer.value
    }

    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    @Test
    fun clockAnswersWallElapsedAndBoot() {
        val host = Host()
        val before = System.currentTimeMillis()
        val clock = host.call(channel, "clock").value as Map<*, *>
        // The wall time must fall between two local readings of the current time.
        assertTrue(clock["wall"] as Long in before..System.currentTimeMillis())
        // Robolectric's clock does not move on its own, so elapsed matches exactly.
        assertEquals(SystemClock.elapsedRealtime(), clock["elapsed"])
        // With no boot count set, boot answers the text "-1"; once the count is set to 7, it
        // answers "7".
        assertEquals("-1", clock["boot"])
        Settings.Global.putInt(host.app.contentResolver, Settings.Global.BOOT_COUNT, 7)
        assertEquals("7", (host.call(channel, "clock").value as Map<*, *>)["boot"])
    }

    @Test
    fun protectPinAnswersTheDeviceKeyedHmacOfTheDigits() {
        val host = Host()
        val pin = host.call(channel, "protectPin", "123456").value as List<*>
        // Looks up the pepper key by alias to recompute the expected MAC.
        val key = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.getKey("noko.local.staff.pin.pepper.v1", null)
        // HMAC-SHA256 over a fixed prefix followed by the digits.
        val mac = Mac.getInstance("HmacSHA256").apply { init(key) }.doFinal("noko-staff-local-v1:123456".toByteArray())
        // The answer is the MAC as a list of unsigned byte values.
        assertEquals(mac.map { it.toInt() and 0xFF }, pin)
        assertEquals(pin, host.call(channel, "protectPin", "123456").value)
        // Thirty-two digits are accepted and give a different MAC.
        assertTrue(pin != host.call(channel, "protectPin", "1".repeat(32)).value)
        // Refused inputs: 5 digits, a letter, 33 digits, and a number instead of a string; the
        // tested bounds are 6 and 32 digits.
        for (bad in listOf("12345", "12a456", "1".repeat(33), 123456))
            assertEquals("error STAFF_PIN_INVALID: Private PIN is invalid", host.call(channel, "protectPin", bad).toString())
    }

    @Test
    fun anApprovedReviewAnswersAProofThatIsAcceptedOnce() {
        val host = Host(true)
        val answer = host.request()
        assertEquals("Verify owner", shadowOf(dialog()).title)
        // The request stays unanswered while the dialog is open.
        assertEquals(null, answer.kind)
        val pending = host.call(channel, "pendingDevelopmentOwnerReview").value as Map<*, *>
        // The pending review reports the binding plus its requestId.
        assertEquals(till, pending - "requestId")
        assertTrue(BackupKeyStore.TEST_CHANNEL!!.approveReview(pending["requestId"] as String))
        host.settle()
        // The proof is 48 lowercase hex characters.
        assertTrue(answer.value.toString().matches(Regex("[0-9a-f]{48}")))
        assertTrue(!dialog().isShowing)
        assertEquals("success null", host.call(channel, "pendingDevelopmentOwnerReview").toString())
        assertEquals("success true", host.consume(answer.value))
        // A second consume of the same proof is denied.
        assertEquals("error STAFF_REVIEW_DENIED: Fresh bound review required", host.consume(answer.value))
    }

    @Test
    fun aProofServesOnlyItsBindingBeforeTheDeadline() {
        val host = Host(true)
        val denied = "error STAFF_REVIEW_DENIED: Fresh bound review required"
        // A proof consumed under a different device id or purpose is denied.
        assertEquals(denied, host.consume(host.approved(), till + ("deviceLocalId" to "till-2")))
        assertEquals(denied, host.consume(host.approved(), till + ("purpose" to "staff_owner_recovery")))
        val proof = host.approved()
        for (purpose in listOf("", "owner"))
            // An empty or unknown purpose gets a different message, an invalid binding.
            assertEquals("error STAFF_REVIEW_DENIED: Invalid review binding", host.consume(proof, till + ("purpose" to purpose)))
        // After three minutes the proof no longer serves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3))
        assertEquals(denied, host.consume(proof))
    }

    @Test
    fun cancelStopAndThreeMinutesEndTheReview() {
        val host = Host(true)
        val cancelled = "error STAFF_REVIEW_CANCELLED: Owner review cancelled"
        val first = host.request()
        // Pressing the negative button cancels the review.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        host.settle()
        assertEquals(cancelled, first.toString())
        val second = host.request()
        val id = (host.call(channel, "pendingDevelopmentOwnerReview").value as Map<*, *>)["requestId"] as String
        // At 179 s the review is still open; one more second ends it as cancelled, and a later
        // approval of its id is refused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(179))
        assertEquals(null, second.kind)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(cancelled, second.toString())
        assertTrue(!BackupKeyStore.TEST_CHANNEL!!.approveReview(id))
        val third = host.request()
        // Pausing and stopping the activity cancels the open review.
        host.controller.pause().stop()
        assertEquals(cancelled, third.toString())
    }

    @Test
    fun reviewsAreUnavailableWhenNotDebuggable() {
        val host = Host()
        // When the app is not debuggable, each review method is denied.
        for (method in listOf("requestDevelopmentOwnerReview", "pendingDevelopmentOwnerReview", "consumeDevelopmentOwnerReview"))
            assertEquals("error STAFF_REVIEW_DENIED: Development review unavailable", host.call(channel, method, till).toString())
    }
}
