/*
 * Robolectric tests that drive the activity's method channels through Host. They cover device
 * security, location capture, map opening, camera-permission state and text sharing. Each call
 * returns an answer whose text form ("success …", "error CODE: message" or "no answer yet") the
 * tests compare. The location tests switch providers, feed simulated fixes and advance the main
 * looper through shadows, so that pending captures answer, ignore a fix or time out. Activities
 * started by a call are read back from the activity's shadow.
 */
package com.eldezo.noko

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.location.LocationManager.NETWORK_PROVIDER
import android.os.Looper
import android.provider.Settings
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActivityChannelsTest {
    /**
     * A new host per test, because JUnit builds a fresh instance for each test method.
     */
    private val host = Host()
    private val loc = "noko/restock_location"
    /**
     * Shadow LocationManager, used to switch providers on and off and to inject fixes.
     */
    private val locations = shadowOf(host.activity.getSystemService(LocationManager::class.java))

    /**
     * Removes the next started intent from the shadow's queue and returns null when none is left;
     * share relies on that null.
     */
    private fun started(): Intent? = shadowOf(host.activity).nextStartedActivity
    /**
     * Checks only the NEW_TASK bit and ignores any other flags on the intent.
     */
    private fun newTask(i: Intent?) = assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, i!!.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    private fun capture() = host.call(loc, "capture")
    private fun providers(network: Boolean, gps: Boolean) {
        locations.setProviderEnabled(NETWORK_PROVIDER, network)
        locations.setProviderEnabled(GPS_PROVIDER, gps)
    }
    private fun fix(provider: String, lat: Double) {
        // Longitude is always 13.5, so the expected JSON answers differ only in latitude.
        locations.simulateLocation(Location(provider).apply { latitude = lat; longitude = 13.5 })
        host.settle()
    }
    private fun advance(ms: Long) {
        // Moves the main looper clock forward and runs the delayed tasks that come due, which is
        // how the capture timeout is reached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        host.settle()
    }
    private fun unavailable(why: String) = "error LOCATION_UNAVAILABLE: $why"

    @Test
    fun deviceSecurity() {
        assertEquals("com.eldezo.noko", host.call("noko/device_security", "applicationId").value)
        assertEquals(true, host.call("noko/device_security", "openSecuritySettings").value)
        val started = started()
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, started!!.action)
        newTask(started)
    }

    @Test
    fun captureAsksPermissionThenPrefersNetworkElseGps() {
        providers(network = true, gps = true)
        val first = capture()
        // A capture first asks for both fine and coarse location, in that order.
        assertEquals(listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION),
            shadowOf(host.activity).lastRequestedPermission.requestedPermissions.toList())
        // Granting only coarse location is enough for the capture to go on.
        host.permission(ACCESS_COARSE_LOCATION, true)
        // With both providers on, a GPS fix at latitude 1.0 leaves the capture pending; only the
        // network fix at 52.5 answers it.
        fix(GPS_PROVIDER, 1.0)
        assertEquals("no answer yet", "$first")
        fix(NETWORK_PROVIDER, 52.5)
        assertEquals("success {\"latitude\":52.5,\"longitude\":13.5}", "$first")
        // With network off, the next capture answers with the GPS fix.
        providers(network = false, gps = true)
        val second = capture()
        fix(GPS_PROVIDER, 48.0)
        assertEquals("success {\"latitude\":48.0,\"longitude\":13.5}", "$second")
    }

    @Test
    fun captureFailures() {
        providers(network = true, gps = false)
        val denied = capture()
        // A second capture while the first waits for permission fails at once with LOCATION_BUSY,
        // and the first stays pending.
        assertEquals("error LOCATION_BUSY: Location capture is already in progress", "${capture()}")
        host.permission(ACCESS_FINE_LOCATION, false)
        assertEquals(unavailable("Location permission was not granted"), "$denied")
        host.permission(ACCESS_FINE_LOCATION, true)
        providers(network = false, gps = false)
        // With both providers off, the capture fails immediately instead of waiting.
        assertEquals(unavailable("Device location is turned off"), "${capture()}")
        providers(network = false, gps = true)
        // The first capture gets its GPS fix after 10 s, so the timeout exceeds 10 s. The second
        // capture starts then and is still unanswered after 5 s but times out by 15 s, so the
        // limit lies between 10 and 15 s.
        val first = capture()
        advance(10_000)
        fix(GPS_PROVIDER, 1.0)
        val second = capture()
        advance(5_000)
        assertEquals("no answer yet", "$second")
        advance(10_000)
        assertEquals(unavailable("Location timed out"), "$second")
        assertEquals("success", first.kind)
    }

    @Test
    fun openMap() {
        val ok = host.call(loc, "openMap", mapOf("latitude" to 52.5, "longitude" to 13.4))
        assertEquals("success null", "$ok")
        val view = started()!!
        // The geo URI repeats the coordinates as the query: geo:52.5,13.4?q=52.5,13.4.
        assertEquals(Intent.ACTION_VIEW to "geo:52.5,13.4?q=52.5,13.4", view.action to view.dataString)
        // Latitude ±90 with longitude ∓180 is accepted, so both range ends are inclusive.
        for (edge in listOf(90.0, -90.0)) {
            assertEquals("success", host.call(loc, "openMap", mapOf("latitude" to edge, "longitude" to -edge * 2)).kind)
        }
        // A missing longitude, latitude 90.5, longitude -180.5 and NaN all fail with
        // INVALID_LOCATION.
        for (bad in listOf(mapOf("latitude" to 1.0), mapOf("latitude" to 90.5, "longitude" to 0.0),
            mapOf("latitude" to 0.0, "longitude" to -180.5), mapOf("latitude" to Double.NaN, "longitude" to 0.0))) {
            assertEquals("error INVALID_LOCATION: Location is unavailable", "${host.call(loc, "openMap", bad)}")
        }
    }

    @Test
    fun isPermanentlyDenied() {
        // Denied means not granted and no rationale to show. A rationale turns it false, and so
        // does granting the permission.
        val denied = { host.call("noko/camera_permission", "isPermanentlyDenied").value }
        assertEquals(true, denied())
        shadowOf(host.app.packageManager).setShouldShowRequestPermissionRationale(CAMERA, true)
        assertEquals(false, denied())
        shadowOf(host.app.packageManager).setShouldShowRequestPermissionRationale(CAMERA, false)
        shadowOf(host.app).grantPermissions(CAMERA)
        assertEquals(false, denied())
    }

    @Test
    fun openApplicationSettings() {
        assertEquals(true, host.call("noko/camera_permission", "openApplicationSettings").value)
        val started = started()
        // Opens the app-details screen with a package: URI as a new task.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "package:com.eldezo.noko", started!!.action to started.dataString)
        newTask(started)
    }

    @Test
    fun share() {
        // The text is wrapped in an ACTION_SEND intent of type text/plain inside a chooser.
        assertEquals("success null", "${host.call("noko/restock_share", "share", mapOf("text" to "4 crates"))}")
        val chooser = started()!!
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(listOf(Intent.ACTION_CHOOSER, Intent.ACTION_SEND, "text/plain", "4 crates"),
            listOf(chooser.action, send.action, send.type, send.getStringExtra(Intent.EXTRA_TEXT)))
        // Whitespace-only text and a missing text argument are both refused.
        for (args in listOf(mapOf("text" to " \n"), emptyMap())) {
            assertEquals("error INVALID_SHARE: Nothing to share", "${host.call("noko/restock_share", "share", args)}")
        }
        // The refused shares started no activity.
        assertNull(started())
    }
}
