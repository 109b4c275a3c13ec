/*
 * Tests the owner credit authenticator channel, which enrolls a TOTP secret and verifies six-digit
 * codes against it. begin keeps the otpauth URI answered by beginEnrollment, and code recomputes
 * from that URI's secret the code an authenticator app would show, so the tests confirm and verify
 * with real codes. step waits until the time is away from a 30-second boundary, so the test and
 * the channel agree on the step. Every refusal comes back with error code OWNER_CODE.
 */
package com.eldezo.noko

import android.os.Looper
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import java.nio.ByteBuffer
import java.time.Duration
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OwnerCodeTest {
    private val host = Host()
    /**
     * URI from the latest beginEnrollment; code reads its secret.
     */
    private var uri = ""

    private fun call(method: String, code: String? = null) =
        host.call("noko/owner_credit_authenticator", method, code?.let { mapOf("code" to it) })

    /**
     * True while FLAG_SECURE is set on the activity window.
     */
    private fun secure() = host.activity.window.attributes.flags and FLAG_SECURE != 0

    /** The current 30 s step, away from its edges so the app sees the same one. */
    private fun step(): Long {
        // Sleeps while the time is in the 2 s before or the 2 s after a step boundary; adding 2000
        // moves that 4 s span to 0..3999.
        while ((System.currentTimeMillis() + 2000) % 30000 < 4000) Thread.sleep(200)
        // Counts whole 30 s periods since the epoch; for example, 61000 ms gives step 2.
        return System.currentTimeMillis() / 30000
    }

    /** The code an authenticator app shows for [step] of the secret in [uri]. */
    private fun code(step: Long = step()): String {
        // Base32-decodes the secret: each letter adds 5 bits, and a byte is written as soon as 8
        // bits have gathered.
        var bits = 0L
        val key = ByteArray(20)
        Regex("secret=(\\w+)&").find(uri)!!.groupValues[1].forEachIndexed { i, c ->
            bits = bits shl 5 or "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c).toLong()
            // i*5 % 8 >= 3 holds exactly when letter i completes a byte. For i=1, bits holds 10
            // bits, and key[0] is bits shr 2. For i=2, 15 bits complete nothing new. toByte keeps
            // the low 8 bits.
            if (i * 5 % 8 >= 3) key[(i * 5 + 5) / 8 - 1] = (bits shr ((i * 5 + 5) % 8)).toByte()
        }
        // HMAC-SHA1 over the step as an 8-byte big-endian counter, matching algorithm=SHA1 in the
        // URI.
        val h = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key, "HmacSHA1")) }
            .doFinal(ByteBuffer.allocate(8).putLong(step).array())
        // The low 4 bits of the last byte pick an offset; the four bytes from there form an int,
        // its sign bit is masked off, and it is reduced to six digits with leading zeros.
        return "%06d".format((ByteBuffer.wrap(h, h[19].toInt() and 15, 4).int and 0x7fffffff) % 1000000)
    }

    private fun begin() { uri = call("beginEnrollment").value as String }

    /**
     * Enrolls with the current code and returns the map that confirmEnrollment answers.
     */
    private fun enroll(): Map<*, *> { begin(); return call("confirmEnrollment", code()).value as Map<*, *> }

    /**
     * Each of the given number of attempts verifies with 000000 and expects a refusal.
     */
    private fun wrong(times: Int) = repeat(times) { assertEquals("OWNER_CODE", call("verify", "000000").code) }

    @Test
    fun beginEnrollmentAnswersTheUriAndSecuresTheWindow() {
        begin()
        // The 32 base32 letters give the 160-bit, 20-byte key that code builds.
        assertTrue(uri, Regex("otpauth://totp/NOKO:Owner%20credit\\?secret=[A-Z2-7]{32}&issuer=NOKO&algorithm=SHA1&digits=6&period=30").matches(uri))
        // The window stays secured while an enrollment is pending.
        assertTrue(secure())
    }

    @Test
    fun confirmEnrollmentSealsTheSecretForTheCurrentCode() {
        // Confirming with nothing begun is refused and enrolls nothing.
        assertEquals("OWNER_CODE", call("confirmEnrollment", "123456").code)
        assertEquals(false, call("isEnrolled").value)
        assertEquals(null, call("enrollmentId").value)
        begin()
        val now = step()
        // Picks a code that is certain to differ from the current one, so the refusal comes from
        // the code itself.
        assertEquals("OWNER_CODE", call("confirmEnrollment", if (code() == "000000") "111111" else "000000").code)
        val answer = call("confirmEnrollment", code(now)).value as Map<*, *>
        // The answer carries the step the code was accepted for.
        assertEquals(now, answer["step"])
        assertEquals(true, call("isEnrolled").value)
        assertEquals(answer["enrollmentId"], call("enrollmentId").value)
        // Confirmation clears the flag that begin set.
        assertTrue(!secure())
    }

    @Test
    fun verifyAnswersTheStepAndEnrollment() {
        val id = enroll()["enrollmentId"]
        val now = step()
        assertEquals(mapOf("step" to now, "enrollmentId" to id), call("verify", code(now)).value)
        // A code containing a non-digit is refused.
        assertEquals("OWNER_CODE", call("verify", "12345a").code)
    }

    @Test
    fun cancelEnrollmentDropsThePendingSecretAndKeepsAnEarlierSecureFlag() {
        begin()
        assertEquals("success null", call("cancelEnrollment").toString())
        assertTrue(!secure())
        // After cancelling, even the right code for the dropped secret is refused.
        assertEquals("OWNER_CODE", call("confirmEnrollment", code()).code)
        // A secure flag set before begin is still there after confirmation.
        host.activity.window.addFlags(FLAG_SECURE)
        begin()
        call("confirmEnrollment", code())
        assertTrue(secure())
    }

    @Test
    fun disableForgetsTheEnrollment() {
        enroll()
        assertEquals("success null", call("disable").toString())
        assertEquals(false, call("isEnrolled").value)
        assertEquals(null, call("enrollmentId").value)
        // After disable, even a code from the old secret is refused.
        assertEquals("OWNER_CODE", call("verify", code()).code)
    }

    @Test
    fun theFifthFailureInARowLocksAndACorrectCodeClearsTheCount() {
        enroll()
        wrong(4)
        // Four failures do not lock, and a correct code resets the count, since four more failures
        // still allow a success.
        assertEquals("success", call("verify", code()).kind)
        wrong(4)
        assertEquals("success", call("verify", code()).kind)
        wrong(5)
        // The fifth failure in a row locks, so the correct code is then refused.
        assertEquals("OWNER_CODE", call("verify", code()).code)
    }

    @Test
    fun confirmationEndsAfterTwoMinutes() {
        begin()
        // 119 s after begin, confirmation still works; at 120 s it is refused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119))
        assertEquals("success", call("confirmEnrollment", code()).kind)
        begin()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        assertEquals("OWNER_CODE", call("confirmEnrollment", code()).code)
    }

    @Test
    fun codesOneStepAsideAreAcceptedAndAClockSetBackIsRefused() {
        enroll()
        val now = step()
        // Codes one step before or after are accepted and answered with their own step.
        for (d in listOf(-1L, 1L)) assertEquals(now + d, (call("verify", code(now + d)).value as Map<*, *>)["step"])
        // Codes two steps away are outside the accepted window.
        for (d in listOf(-2L, 2L)) assertEquals("OWNER_CODE", call("verify", code(now + d)).code)
        // Writes a high_water time one minute ahead into the channel's preferences, so the current
        // time looks set back and a correct code is refused.
        host.app.getSharedPreferences("noko_owner_credit_authenticator", 0).edit()
            .putLong("high_water", System.currentTimeMillis() + 60_000).commit()
        assertEquals("OWNER_CODE", call("verify", code()).code)
    }
}
