/*
 * Drives trips through NavCore on the routing fixture. Each test builds a preview, starts it and
 * feeds fixes along the route, then checks prompts, progress, the notification and the mode. setUp
 * installs routing again and turns both avoid settings off, then applies them, because settings
 * persist and two tests change them. drive() places a fix every 20 m along the current route using
 * pointAlong, so each fix comes with the route's bearing.
 */
package com.nortalix.orbitgps

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.location.LocationManager
import android.os.Looper
import com.nortalix.orbitgps.Fixtures.CEDAR_END
import com.nortalix.orbitgps.Fixtures.ELM_END
import com.nortalix.orbitgps.Fixtures.HARBOUR_END
import com.nortalix.orbitgps.Fixtures.HARBOUR_ROAD
import com.nortalix.orbitgps.Fixtures.ISLAND_END
import com.nortalix.orbitgps.Fixtures.LANDING
import com.nortalix.orbitgps.Fixtures.M0
import com.nortalix.orbitgps.Fixtures.M1
import com.nortalix.orbitgps.Fixtures.OAK_END
import com.nortalix.orbitgps.Fixtures.fix
import com.nortalix.orbitgps.nav.Geo
import com.nortalix.orbitgps.nav.Pt
import com.nortalix.orbitgps.nav.TurnIcon
import com.nortalix.orbitgps.voice.ManeuverType
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TripTest {

    @Before
    fun setUp() {
        Fixtures.installRouting()
        // applySettings is needed for the reset to reach the route requests.
        NavCore.settings.avoidHighways = false; NavCore.settings.avoidFerries = false; NavCore.applySettings()
    }

    /**
     * Text of the last posted notification, or null when none is showing.
     */
    private fun notificationText(): String? =
        shadowOf(NavCore.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .allNotifications.lastOrNull()?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    /** Fixes every 20 m along the current route from [from] until arrival or [until]. */
    private fun drive(from: Double = 0.0, until: Double = Double.MAX_VALUE): Double {
        // The first fix lands at from + 20. With from 0 and until 400, fixes fall at 20, 40 … 400,
        // and 400 is returned.
        var d = from
        // With no navigator, the comparison is false and no fix is sent.
        while (NavCore.navigator?.arrived == false && d < until) {
            d += 20
            // The route is read again on each step, so a reroute is followed.
            val route = NavCore.navigator!!.route
            val (p, b) = NavCore.pointAlong(route, d)
            NavCore.fixForTest(fix(p, b))
        }
        return d
    }

    private fun gpsListeners() = shadowOf(NavCore.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        .getLocationUpdateListeners(LocationManager.GPS_PROVIDER)

    @Test
    fun drivingPreferencesReachTheRouteRequest() {
        // Without the avoid setting, the route from M0 uses the highway north of 49.262.
        Fixtures.preview(M0, HARBOUR_END)
        // Highway 1 runs 200 m north of Main Street.
        assertTrue(NavCore.previewRoute!!.points.any { it.lat > 49.262 })
        NavCore.settings.avoidHighways = true; NavCore.applySettings()
        Fixtures.preview(M0, HARBOUR_END)
        // With the avoid setting applied, every point stays on Main Street, south of 49.2601.
        assertTrue(NavCore.previewRoute!!.points.all { it.lat < 49.2601 })
    }

    @Test
    fun aFerryIsAStepFromItsLandingAndAvoidingFerriesGoesRound() {
        Fixtures.preview(HARBOUR_ROAD, ISLAND_END)
        val r = NavCore.previewRoute!!
        // Four steps; the arrival step has an empty street name.
        assertEquals(listOf("Harbour Road", "Island Ferry", "Island Road", ""), r.steps.map { it.streetName })
        assertEquals(listOf(TurnIcon.STRAIGHT, TurnIcon.FERRY, TurnIcon.STRAIGHT, TurnIcon.ARRIVE), r.steps.map { it.icon })
        val ferry = r.steps[1]
        assertEquals(ManeuverType.FERRY, ferry.maneuver!!.type)
        // The ferry step starts within 0.5 m of the landing.
        assertEquals(0.0, Geo.distance(LANDING, r.points[ferry.pointIndex]), 0.5)
        // The geometry holds each node passed, the one midway along Lakeshore Drive too.
        assertTrue(r.points.any { Geo.distance(it, Pt(49.2555, -123.1225)) < 0.5 })
        NavCore.settings.avoidFerries = true; NavCore.applySettings()
        Fixtures.preview(HARBOUR_ROAD, ISLAND_END)
        assertTrue(NavCore.previewRoute!!.steps.none { it.icon == TurnIcon.FERRY })
    }

    @Test
    fun goSpeaksThePromptsFollowsProgressArrivesAndGoesIdle() {
        Fixtures.preview(M1, OAK_END, "Oak Street")
        NavCore.start()
        assertEquals(NavCore.Mode.NAVIGATING, NavCore.mode)
        // Drive 400 m along the route, stopping before the turn.
        drive(until = 400.0)
        // The turn comes about 790 m from the start, so 390 m is left to it.
        assertEquals("390 m · turn right onto Oak Street", notificationText())
        assertEquals(400.0, NavCore.progress!!.along, 1.0)
        val route = NavCore.navigator!!.route
        // Time left is the duration scaled by the distance left. With 1200 m and 240 s, 800 m left
        // gives 160 s.
        assertEquals(route.durationSec * (route.length - 400) / route.length, NavCore.secondsLeft(), 1.0)
        drive(from = 400.0)
        val said = Fixtures.spoken()
        assertEquals("route start", said.first())
        // The prompts come in order as the turn gets closer: 300 m, then 100 m, then now.
        assertTrue(said.indexOf("in 300 metres turn right") < said.indexOf("in 100 metres turn right"))
        assertTrue(said.indexOf("in 100 metres turn right") < said.indexOf("now turn right"))
        assertEquals("arrived", said.last())
        // Eight seconds after arriving, the trip ends by itself and the destination goes into
        // recents.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
        assertEquals(NavCore.Mode.IDLE, NavCore.mode)
        assertEquals("Oak Street", NavCore.saved.recents().first().name)
    }

    @Test
    fun pointAlongInterpolatesAndClampsToTheEnds() {
        Fixtures.preview(M1, OAK_END)
        val r = NavCore.previewRoute!!
        // 400 m along Main Street, heading east at about 90°.
        val (mid, east) = NavCore.pointAlong(r, 400.0)
        assertEquals(400.0, Geo.distance(r.points[0], mid), 1.0)
        assertEquals(90.0, east, 1.0)
        // Past the end, the result is clamped to the last point, with the last segment's bearing
        // of 180° (south).
        val (end, south) = NavCore.pointAlong(r, r.length + 100)
        assertEquals(r.points.last(), end)
        assertEquals(180.0, south, 1.0)
        assertEquals(r.points.first(), NavCore.pointAlong(r, -5.0).first)
    }

    @Test
    fun demoDriveReachesTheDestinationByItself() {
        Fixtures.preview(M1, OAK_END)
        NavCore.start(simulate = true)
        // Up to 300 simulated seconds, and the looper is no longer idled once the car has arrived.
        repeat(300) {
            if (NavCore.navigator?.arrived != true) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        assertTrue(NavCore.navigator!!.arrived)
        assertEquals("arrived", Fixtures.spoken().last())
    }

    @Test
    fun offRouteAsksForOneRerouteAndTakesTheNewRoute() {
        Fixtures.preview(M1, OAK_END)
        NavCore.start()
        val old = NavCore.navigator!!.route
        drive(until = 700.0)
        // Straight on past Oak Street instead of turning.
        for (i in 1..6) NavCore.fixForTest(fix(Pt(49.26, -123.13625 + i * 0.0008)))
        assertTrue(NavCore.progress!!.offRoute)
        // Six fixes off the route give exactly one "recalculating".
        assertEquals(1, Fixtures.spoken().count { it == "recalculating" })
        // The check uses !== so that only a new route object counts as the reroute.
        Fixtures.idleUntil { NavCore.navigator!!.route !== old }
        assertEquals("route recalculated", Fixtures.spoken().last())
    }

    @Test
    fun stopsAreRoutedThroughNamedAndDroppedOncePassed() {
        Fixtures.preview(M1, OAK_END, "Oak Street")
        NavCore.start()
        var ok: Boolean? = null
        NavCore.addStop(CEDAR_END, "Cedar Street") { ok = it }
        Fixtures.idleUntil { ok != null }
        assertTrue(ok!!)
        // The new route has exactly one announced step marked as a waypoint, and it is named after
        // the stop.
        val waypoint = NavCore.navigator!!.route.announced.single { it.maneuver?.waypoint == true }
        assertEquals("Cedar Street", NavCore.stopName(waypoint))
        // Driving 60 m past the waypoint drops the stop.
        drive(until = waypoint.distanceFromStart + 60)
        assertTrue(NavCore.stops.isEmpty())

        // goInstead replaces the destination and reroutes, and the mode returns to NAVIGATING.
        NavCore.goInstead(ELM_END, "Elm Street")
        Fixtures.idleUntil { NavCore.mode == NavCore.Mode.NAVIGATING }
        assertEquals("Elm Street", NavCore.destinationName)
        assertEquals(ELM_END, NavCore.destination)
    }

    @Test
    fun stopEndsTheTripTheNotificationAndTheGpsHold() {
        Fixtures.preview(M1, OAK_END)
        NavCore.start()
        assertFalse(gpsListeners().isEmpty())
        assertNotEquals(null, notificationText())
        // Stopping clears the navigator, cancels the notification and removes the GPS listener.
        NavCore.stop()
        assertEquals(NavCore.Mode.IDLE, NavCore.mode)
        assertNull(NavCore.navigator)
        assertNull(notificationText())
        assertTrue(gpsListeners().isEmpty())
    }
}
