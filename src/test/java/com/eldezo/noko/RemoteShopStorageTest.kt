/*
 * Tests the remote shop storage channel, which stores a JSON record of pairings and loads it back
 * as text. pairing builds one valid pairing and applies changes, and record wraps pairings in the
 * single pairings field. The tests probe the store's limits at their edges: up to 20 pairings,
 * bounds on field lengths and scope counts, allowed states, no extra keys, and at most 250000
 * characters. A refused store answers REMOTE_STORAGE_UNAVAILABLE and keeps the earlier record.
 */
package com.eldezo.noko

import android.os.Looper
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPausedSystemClock

@RunWith(RobolectricTestRunner::class)
class RemoteShopStorageTest {
    private val channel = "noko/remote_shop_storage"
    private val host = Host()

    /**
     * The defaults sit at the lower bounds, a 20-character pairingId and a 100-character shopRat;
     * changes override them through map +.
     */
    private fun pairing(vararg change: Pair<String, Any?>) = JSONObject(mapOf(
        "pairingId" to "p".repeat(20), "shopRat" to "r".repeat(100), "label" to "Till",
        "scopes" to JSONArray(listOf("sales")), "state" to "active",
    ) + change).apply { change.filter { it.second == null }.forEach { remove(it.first) } }

    private fun record(vararg pairings: JSONObject) = JSONObject().put("pairings", JSONArray(pairings.toList())).toString()

    private fun store(record: String) = host.call(channel, "store", mapOf("record" to record)).toString()

    private fun load() = host.call(channel, "load").value as String?

    private val refused = "error REMOTE_STORAGE_UNAVAILABLE: Remote device access could not be verified."

    @Test
    fun storeThenLoadAnswersTheSameRecord() {
        assertEquals(null, load())
        val record = record(pairing(), pairing("state" to "revoked"))
        assertEquals("success null", store(record))
        // Compared as parsed JSON, so key order and spacing do not matter.
        assertEquals(Host.fromJson(record), Host.fromJson(load()))
    }

    @Test
    fun pairingsOutsideTheRulesAreRefusedAndLeaveTheStoredRecord() {
        // Builds a JSON array of n distinct scope names.
        val scopes = { n: Int -> JSONArray(List(n) { "s$it" }) }
        // Accepted: no pairings, 20 pairings, every field at its upper limit, a one-letter label,
        // and the awaiting_storage state.
        for (good in listOf(
            record(), record(*Array(20) { pairing() }),
            record(pairing("pairingId" to "p".repeat(100), "shopRat" to "r".repeat(16000), "label" to "l".repeat(60), "scopes" to scopes(7))),
            record(pairing("label" to "l", "state" to "awaiting_storage")),
        )) assertEquals(good.take(80), "success null", store(good))
        val kept = record(pairing())
        store(kept)
        // Each case moves one limit past its edge, adds an unknown key, or breaks the record's
        // shape.
        for (bad in listOf(
            record(*Array(21) { pairing() }), """{"pairings":[],"extra":1}""", "{}", "not json",
            record(pairing("pairingId" to "p".repeat(19))), record(pairing("pairingId" to "p".repeat(101))),
            record(pairing("shopRat" to "r".repeat(99))), record(pairing("shopRat" to "r".repeat(16001))),
            record(pairing("label" to "")), record(pairing("label" to "l".repeat(61))),
            record(pairing("scopes" to scopes(0))), record(pairing("scopes" to scopes(8))),
            record(pairing("state" to "paused")), record(pairing("extra" to 1)), record(pairing("label" to null)),
        )) assertEquals(bad.take(80), refused, store(bad))
        // A store call with no record argument is refused as well.
        assertEquals(refused, host.call(channel, "store", mapOf<String, Any>()).toString())
        // After all of these refusals, the earlier record still loads.
        assertEquals(Host.fromJson(kept), Host.fromJson(load()))
    }

    @Test
    fun recordsOver250000CharactersAreRefused() {
        // Fifteen pairings at the 16000-character shopRat limit take most of the length budget.
        val full = Array(15) { pairing("shopRat" to "r".repeat(16000)) }
        val short = record(*full, pairing()).length
        // short is the length when the last shopRat has 100 characters, so 100 + 250000 - short
        // makes the total exactly 250000.
        val exact = record(*full, pairing("shopRat" to "r".repeat(100 + 250_000 - short)))
        assertEquals(250_000, exact.length)
        assertEquals("success null", store(exact))
        // One more character in the label gives 250001, which is refused, and the exact record
        // stays stored.
        assertEquals(refused, store(exact.replaceFirst("Till", "Till2")))
        assertEquals(Host.fromJson(exact), Host.fromJson(load()))
    }

    /** Instrumenting the store's packages gives them Robolectric's clock as wall clock; a reset sets it back. */
    @Test
    @Config(instrumentedPackages = ["app.backup", "callbacks"])
    fun aWallClockSetBackMoreThanTwoMinutesIsRefused() {
        // Each case advances the clock, stores, then resets it: after 1 minute the load still
        // succeeds, but after 3 minutes the clock is set back past the two-minute limit and the
        // load is refused.
        for ((minutes, answer) in listOf(1L to "success", 3L to "error")) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes))
            store(record())
            ShadowPausedSystemClock.reset()
            assertEquals(answer, host.call(channel, "load").kind)
        }
    }
}
