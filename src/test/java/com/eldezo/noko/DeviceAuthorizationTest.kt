/*
 * Exercises the device and billing authorization channels through Host, which hands each method
 * call to MainActivity's channel handler and settles the background and main threads before
 * returning the Answer. Every test asks each channel for its key through ensureKey before signing
 * or storing. The tests then check four things: a stable P-256 public JWK, raw signatures that the
 * JDK verifies against that JWK, a stored JSON record that loads back with the time elapsed since
 * it was stored, and keys and records kept apart per channel. Every refused sign or store is
 * compared with the same DEVICE_SECURITY_UNAVAILABLE text.
 */
package com.eldezo.noko

import android.os.Looper
import android.provider.Settings
import android.util.Base64
import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPausedSystemClock

@RunWith(RobolectricTestRunner::class)
class DeviceAuthorizationTest {
    private val device = "noko/device_authorization"
    private val billing = "noko/billing_device"
    /**
     * Exact text a refused call renders through Answer.toString, the error code and then the
     * message.
     */
    private val unavailable = "error DEVICE_SECURITY_UNAVAILABLE: Secure device authorization is unavailable. Existing access and business data are unchanged."
    private val host = Host()

    /**
     * JWK coordinates and signatures come as unpadded URL-safe Base64; the cast fails if the
     * answer is not a String.
     */
    private fun b64(text: Any?) = Base64.decode(text as String, Base64.URL_SAFE or Base64.NO_PADDING)

    /**
     * Reads the public JWK out of the ensureKey answer, so calling this also runs ensureKey on
     * that channel.
     */
    private fun jwk(channel: String) = (host.call(channel, "ensureKey").value as Map<*, *>)["publicJwk"] as Map<*, *>

    /** Whether [signature] (r‖s) verifies [payload] under the channel's JWK. */
    private fun verifies(channel: String, payload: String, signature: Any?): Boolean {
        val jwk = jwk(channel)
        // The JWK carries only the point's x and y, so the named P-256 parameters are looked up
        // separately.
        val curve = AlgorithmParameters.getInstance("EC").apply { init(ECGenParameterSpec("secp256r1")) }
            .getParameterSpec(ECParameterSpec::class.java)
        // BigInteger(1, …) reads each 32-byte coordinate as unsigned, so a first byte of 0x80 or
        // above does not make it negative.
        val point = ECPoint(BigInteger(1, b64(jwk["x"])), BigInteger(1, b64(jwk["y"])))
        val key = KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(point, curve))
        // The P1363 variant takes the bare 64-byte r‖s form that the channel answers, not the DER
        // encoding that plain SHA256withECDSA expects.
        return Signature.getInstance("SHA256withECDSAinP1363Format").run {
            initVerify(key)
            update(payload.toByteArray())
            verify(b64(signature))
        }
    }

    private fun sign(channel: String, payload: String) = host.call(channel, "sign", mapOf("payload" to payload))

    /**
     * Returns the rendered answer, such as "success null" or the error line, so callers compare
     * strings.
     */
    private fun store(channel: String, record: String) = host.call(channel, "store", mapOf("record" to record)).toString()

    /**
     * Null when the channel holds no record; otherwise a map with record and elapsedSinceStoreMs.
     */
    private fun load(channel: String) = host.call(channel, "load").value as Map<*, *>?

    @Test
    fun ensureKeyAnswersTheSameNonExportableP256KeyOnEachCall() {
        val key = host.call(device, "ensureKey").value as Map<*, *>
        val jwk = key["publicJwk"] as Map<*, *>
        assertEquals(listOf("EC", "P-256"), listOf(jwk["kty"], jwk["crv"]))
        // Each P-256 coordinate decodes to 32 bytes.
        assertEquals(listOf(32, 32), listOf(b64(jwk["x"]).size, b64(jwk["y"]).size))
        assertEquals(true, key["nonExportable"])
        assertTrue(key["hardwareBacked"] is Boolean)
        // A second call compares equal to the first, so the same key is answered again.
        assertEquals(key, host.call(device, "ensureKey").value)
    }

    @Test
    fun signAnswersARawSignatureOfTheKey() {
        jwk(device)
        val signature = sign(device, "hello").value
        // 64 bytes: r and s of 32 bytes each.
        assertEquals(64, b64(signature).size)
        assertTrue(verifies(device, "hello", signature))
        // Changing one character must fail, which shows that the signature covers the payload.
        assertTrue(!verifies(device, "hellO", signature))
    }

    @Test
    fun billingSignsOnlyVersionOneBindAndRead() {
        jwk(billing)
        // Only these two operations with version 1 get a signature; the payload text is signed as
        // given, so it is verified over the same bytes.
        for (op in listOf("noko_billing_device_bind", "noko_billing_device_read")) {
            val payload = """{"version":1,"operation":"$op"}"""
            assertTrue(verifies(billing, payload, sign(billing, payload).value))
        }
        // Refused cases: not JSON, version 2, an unknown operation, and a missing version field.
        for (bad in listOf("hello", """{"version":2,"operation":"noko_billing_device_read"}""",
                """{"version":1,"operation":"noko_billing_device_sell"}""", """{"operation":"noko_billing_device_read"}"""))
            assertEquals(unavailable, sign(billing, bad).toString())
    }

    @Test
    fun storeLoadAndClearTheRecord() {
        jwk(device)
        // Before any store, load answers null.
        assertEquals(null, load(device))
        assertEquals("success null", store(device, """{"shop":"Corner"}"""))
        val loaded = load(device)!!
        assertEquals(mapOf("shop" to "Corner"), Host.fromJson(loaded["record"] as String))
        // Right after storing, the elapsed time is only bounded loosely, between 0 and 5 s.
        assertTrue(loaded["elapsedSinceStoreMs"] as Long in 0L..5000L)
        // The boot count is set to 3 before the second store, and the load below reports elapsed
        // time from that store.
        Settings.Global.putInt(host.app.contentResolver, Settings.Global.BOOT_COUNT, 3)
        store(device, """{"shop":"Corner"}""")
        // With the paused looper, idling moves the clock by exactly 5 s, so the elapsed time reads
        // exactly 5000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(5000L, load(device)!!["elapsedSinceStoreMs"])
        // A record that is not JSON is refused.
        assertEquals(unavailable, store(device, "not json"))
        // clear answers success with null, after which load is back to null.
        assertEquals("success null", host.call(device, "clear").toString())
        assertEquals(null, load(device))
    }

    @Test
    fun eachChannelHasItsOwnKeyAndRecord() {
        // The two channels answer different JWKs.
        assertTrue(jwk(device) != jwk(billing))
        store(device, """{"scope":"device"}""")
        // The device record does not show up on billing.
        assertEquals(null, load(billing))
        store(billing, """{"scope":"billing"}""")
        assertEquals("""{"scope":"device"}""", load(device)!!["record"])
        assertEquals("""{"scope":"billing"}""", load(billing)!!["record"])
        // Clearing billing leaves the device record in place.
        host.call(billing, "clear")
        assertEquals("""{"scope":"device"}""", load(device)!!["record"])
    }

    /** Instrumenting app.backup gives it Robolectric's clock as wall clock; a reset sets it back. */
    @Test
    @Config(instrumentedPackages = ["app.backup"])
    fun aWallClockSetBackMoreThanTwoMinutesBehindTheLatestLoadRefusesTheRecord() {
        jwk(device)
        // Each case stores, advances the paused clock and loads (which succeeds), then resets the
        // clock, leaving the wall clock 1 or 3 minutes behind that load; only the 3-minute case is
        // refused.
        for ((minutes, answer) in listOf(1L to "success", 3L to "error")) {
            store(device, "{}")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes))
            assertEquals("success", host.call(device, "load").kind)
            ShadowPausedSystemClock.reset()
            assertEquals(answer, host.call(device, "load").kind)
        }
    }
}
