/*
 * Runs the phone's first launch with fine location denied. It checks that the activity asks for
 * the permission and adds no GPS listener. Once the permission is granted and the result is
 * delivered, a simulated fix must reach NavCore. The map style must be set by URI, and after three
 * seconds the camera must centre on the fix. It builds a PhoneTest by hand to reuse its launch and
 * view helpers, so PhoneTest's @Before setup never runs here.
 */
package com.nortalix.orbitgps

import android.Manifest
import android.location.LocationManager
import android.os.Looper
import com.nortalix.orbitgps.Fixtures.M1
import com.nortalix.orbitgps.Fixtures.fix
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The phone's start, first in its own process as the app starts. */
@RunWith(RobolectricTestRunner::class)
class PhoneStartTest {
    @Test
    fun startAsksForLocationHoldsGpsAndStylesAndFollowsTheMap() {
        val p = PhoneTest()
        val app = RuntimeEnvironment.getApplication()
        // The permission is denied before launch so that the activity's request can be observed.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        NavCore.settings.theme = Settings.Theme.DAY
        p.launch()
        assertTrue(shadowOf(p.a).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        // While the permission is missing, nothing listens on the GPS provider.
        assertTrue(shadowOf(p.gps()).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The result is delivered by hand with request code 1; a grant result of 0 is
        // PackageManager.PERMISSION_GRANTED.
        p.a.onRequestPermissionsResult(1, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(0))
        shadowOf(p.gps()).simulateLocation(fix(M1, speed = 0.0))
        // The fix reaches NavCore through the main looper, so the test idles until its latitude
        // appears.
        Fixtures.idleUntil { NavCore.lastFix?.latitude == M1.lat }
        assertEquals("https://tiles.openfreemap.org/styles/liberty", p.map().styleBuilder!!.uri)
        // The camera follows the fix only after time passes on the looper's clock; the longitude
        // is then checked to 1e-6 degrees.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(M1.lon, p.map().cameraPosition!!.target!!.longitude, 1e-6)
    }
}
