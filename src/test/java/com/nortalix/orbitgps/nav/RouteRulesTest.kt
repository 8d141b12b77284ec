/*
 * Checks the routing rules below the map and voice: how OSRM steps become maneuvers, polyline
 * decoding, how RouteTracker follows progress and detects leaving the route, and how PoseSmoother
 * moves the car icon between fixes. The tracking tests share a straight 1 km route with a single
 * arrival step. Points on it come from PoseSmoother.pointAt and can be pushed north by a number of
 * metres to produce off-route samples.
 */
package com.nortalix.orbitgps.nav

import com.nortalix.orbitgps.voice.Maneuver
import com.nortalix.orbitgps.voice.ManeuverType
import com.nortalix.orbitgps.voice.Side
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RouteRulesTest {

    /**
     * Builds a minimal OSRM step with empty geometry and a maneuver object, where modifier and
     * exit are added only when given.
     */
    private fun step(type: String, modifier: String? = null, mode: String = "driving", exit: Int? = null) =
        JSONObject().put("geometry", "").put("mode", mode).put("maneuver", JSONObject().put("type", type).apply {
            if (modifier != null) put("modifier", modifier)
            if (exit != null) put("exit", exit)
        })

    @Test
    fun osrmManeuverBranches() {
        // The first leg holds steps 0 to 8 and the second holds steps 9 and 10, and the parsed
        // step list runs through both legs in order.
        val legs = JSONArray()
            .put(JSONObject().put("steps", JSONArray().put(step("depart"))
                .put(step("continue", "straight", mode = "ferry"))
                .put(step("roundabout", "right", exit = 2)).put(step("rotary", exit = 0))
                .put(step("on ramp", "slight right")).put(step("on ramp", "left"))
                .put(step("end of road", "right")).put(step("end of road", "straight"))
                .put(step("arrive", "left"))))
            .put(JSONObject().put("steps", JSONArray().put(step("depart"))
                .put(step("arrive", mode = "ferry"))))
        val json = JSONObject().put("routes", JSONArray().put(JSONObject()
            .put("duration", 100).put("geometry", "_}q}|A~in{iF?_pR").put("legs", legs)))
        val m = Route.fromOsrmJson(json.toString()).steps.map { it.maneuver }
        assertEquals(2, Route.fromOsrmJson(json.toString()).points.size)
        // A depart step has no maneuver.
        assertNull(m[0])
        assertEquals(Maneuver(ManeuverType.FERRY), m[1])
        assertEquals(Maneuver(ManeuverType.ROUNDABOUT, Side.RIGHT, exitNumber = 2), m[2])
        // A rotary with exit 0 is parsed with no exit number at all, rather than exit 0.
        assertNull(m[3]!!.exitNumber)
        // An on ramp bearing slightly right counts as a highway merge, while a plain left on ramp
        // counts as a ramp.
        assertEquals(Maneuver(ManeuverType.MERGE_HIGHWAY, Side.RIGHT), m[4])
        assertEquals(Maneuver(ManeuverType.RAMP, Side.LEFT), m[5])
        assertEquals(Maneuver(ManeuverType.END_OF_ROAD, Side.RIGHT), m[6])
        // End of road going straight has no maneuver.
        assertNull(m[7])
        // An arrival before the last leg is a stop; the last one, even off a ferry, is the end.
        assertEquals(Maneuver(ManeuverType.ARRIVE, Side.LEFT, waypoint = true), m[8])
        assertEquals(Maneuver(ManeuverType.ARRIVE), m[10])
    }

    @Test
    fun polylineDecodes() {
        // Precision 5 means the coordinates are stored as integers in units of 1e-5 degrees.
        assertEquals(listOf(Pt(38.5, -120.2), Pt(40.7, -120.95), Pt(43.252, -126.453)),
            Polyline.decode("_p~iF~ps|U_ulLnnqC_mqNvxq`@", 5))
    }

    /** 1 km east along 49.26 with the arrival at its end. */
    private fun line(): Route {
        // Eleven points 0.001375° of longitude apart at 49.26° north: 0.001375 × 111320 × cos
        // 49.26° ≈ 100 m per gap, so about 1 km in total.
        val pts = (0..10).map { Pt(49.26, -123.15 + it * 0.001375) }
        val cum = DoubleArray(pts.size)
        // Cumulative distance along the line; its last value is the route length.
        for (i in 1 until pts.size) cum[i] = cum[i - 1] + Geo.distance(pts[i - 1], pts[i])
        // The arrival step sits at point index 10 and at the full route length.
        val arrive = NavStep(Maneuver(ManeuverType.ARRIVE), "", "", 10, cum.last(), TurnIcon.ARRIVE)
        return Route(pts, cum, listOf(arrive), 100.0)
    }

    private fun at(r: Route, d: Double, north: Double = 0.0): Pt {
        val p = PoseSmoother.pointAt(r, d)
        // 111,320 m per degree of latitude turns the northward offset in metres into degrees.
        return Pt(p.lat + north / 111_320.0, p.lon)
    }

    @Test
    fun trackerNeedsThreeBadSamplesForOffRoute() {
        val r = line(); val t = RouteTracker(r)
        // Samples 100 m north of the line are bad; the first two alone do not mark the route as
        // left.
        assertFalse(t.update(at(r, 200.0, 100.0), 90.0, 10.0, 5.0).offRoute)
        assertFalse(t.update(at(r, 220.0, 100.0), 90.0, 10.0, 5.0).offRoute)
        // A good sample starts the count again.
        assertFalse(t.update(at(r, 240.0), 90.0, 10.0, 5.0).offRoute)
        assertFalse(t.update(at(r, 260.0, 100.0), 90.0, 10.0, 5.0).offRoute)
        assertFalse(t.update(at(r, 280.0, 100.0), 90.0, 10.0, 5.0).offRoute)
        // This is the third bad sample in a row since the good one, so it marks the route as left.
        assertTrue(t.update(at(r, 300.0, 100.0), 90.0, 10.0, 5.0).offRoute)
    }

    @Test
    fun trackerStepsBackAtMost30mAndArrivesNearTheEnd() {
        val r = line(); val t = RouteTracker(r)
        assertEquals(500.0, t.update(at(r, 500.0), 90.0, 10.0, 5.0).along, 1.0)
        // A sample 100 m behind the last position moves progress back by only 30 m, from 500 to
        // 470.
        assertEquals(470.0, t.update(at(r, 400.0), 90.0, 10.0, 5.0).along, 1.0)
        val near = t.update(at(r, 700.0), 90.0, 10.0, 5.0)
        assertFalse(near.arrived)
        val end = t.update(at(r, r.length - 20), 90.0, 10.0, 5.0)
        assertTrue(end.arrived)
        // Once arrived, there is no next step, so the next index is -1.
        assertEquals(-1, end.nextIndex)
    }

    @Test
    fun poseSnapsPast60mAndBlendsSmallJumps() {
        val p0 = Pt(49.26, -123.15)
        val s = PoseSmoother()
        // The first fix gives the smoother its starting position.
        s.onFix(p0, 90.0, 0.0, 0)
        val far = Pt(49.26, -123.148)   // about 145 m east
        s.onFix(far, 90.0, 0.0, 1000)
        // A jump of more than 60 m is taken at once, so the pose at the fix time is the fix
        // itself.
        assertEquals(far.lon, s.at(1000).lon, 1e-9)

        val near = Pt(49.26, -123.14786) // about 10 m further east
        s.onFix(near, 90.0, 0.0, 2000)
        // The icon starts where it was and slides: after 450 ms, e^-1 of the 10 m gap is left.
        assertEquals(far.lon, s.at(2000).lon, 1e-9)
        val left = Geo.distance(Pt(s.at(2450).lat, s.at(2450).lon), near)
        assertEquals(Geo.distance(far, near) * Math.exp(-1.0), left, 0.1)
    }
}
