package com.nortalix.orbitgps.nav

import kotlin.math.cos

/**
 * Map-matches the live fix to the route with momentum, computes progress, and
 * flags when the driver has left it or arrived.
 *
 * The matcher searches a window ahead of the previous match (plus a little
 * behind), so on roads that pass close to themselves - an overpass over the
 * road you're driving - it doesn't jump to a parallel section the driver
 * hasn't reached. Only when nothing in that window is within 200 m does it
 * fall back to the nearest segment of the whole route.
 */
class RouteTracker(val route: Route) {

    data class Progress(
        val snapped: Pt,            // position projected onto the line
        val routeBearing: Double,   // direction of the matched road segment
        val offset: Double,         // metres off the line (=> off route when too big)
        val along: Double,          // metres travelled
        val nextIndex: Int,         // next upcoming maneuver, -1 = none ahead
        val distanceToNext: Double, // metres to it
        val remaining: Double,      // metres to the end
        val offRoute: Boolean,      // stable over several samples
        val arrived: Boolean,       // close to the end of the route
    )

    /**
     * State carried between fixes, so update() must be fed samples in order for this one route.
     */
    private var lastAlong = 0.0
    private var segIndex = 0
    private var offCount = 0
    private val lookAheadMetres = 600.0

    fun update(p: Pt, heading: Double, speedMs: Double, accuracy: Double): Progress {
        val pts = route.points
        val cum = route.cumulative

        var bestSeg = segIndex
        var bestDist = Double.MAX_VALUE
        var bestT = 0.0

        // Search from up to ~50 m behind the previous match to a travel-distance
        // window ahead (always at least a few segments).
        var i = segIndex
        // Steps back until the segment start is 50 m or more behind the last match. Example: with
        // lastAlong 1000, segments starting before 1600 m are searched, and never fewer than
        // segIndex+3.
        while (i > 0 && cum[segIndex] - cum[i] < 50.0) i--
        while (i < pts.size - 1 && (cum[i] < lastAlong + lookAheadMetres || i <= segIndex + 3)) {
            val (d, t) = distanceToSegment(p, pts[i], pts[i + 1])
            val routeDir = Geo.bearing(pts[i], pts[i + 1])
            // Moving against the segment's direction at speed makes it a worse match.
            val wrongWay = if (speedMs > 3.0 && Geo.angleDiff(routeDir, heading) > 100.0) 30.0 else 0.0
            // A 30 m penalty, e.g. a wrong-way segment 20 m away (cost 50) loses to a right-way
            // one 40 m away.
            val cost = d + wrongWay
            if (cost < bestDist) { bestDist = cost; bestSeg = i; bestT = t }
            i++
        }

        // Nothing in the window within 200 m: fall back to the nearest segment of the whole route.
        if (bestDist > 200.0) {
            // A whole-route scan without the wrong-way penalty. It only replaces the window result
            // when strictly nearer.
            for (j in 0 until pts.size - 1) {
                val (d, t) = distanceToSegment(p, pts[j], pts[j + 1])
                if (d < bestDist) { bestDist = d; bestSeg = j; bestT = t }
            }
        }

        segIndex = bestSeg

        // Needs at least two points. segIndex is always below pts.size - 1 because every search
        // stops there.
        val a = pts[segIndex]; val b = pts[segIndex + 1]
        val snapped = Geo.lerp(a, b, bestT)
        val offset = Geo.distance(p, snapped)
        // At most 30 m backwards per fix, e.g. lastAlong 500 and raw 460 gives 470.
        val along = (cum[segIndex] + (cum[segIndex + 1] - cum[segIndex]) * bestT)
            .coerceAtLeast(lastAlong - 30) // allow tiny backsteps from noise only
        lastAlong = along

        val routeBearing = Geo.bearing(a, b)

        // Next upcoming announcement.
        val ann = route.announced
        // A maneuver less than 3 m ahead counts as passed.
        val nextIndex = ann.indexOfFirst { it.distanceFromStart > along + 3 }
        val distanceToNext = if (nextIndex >= 0) ann[nextIndex].distanceFromStart - along else 0.0
        val remaining = (route.length - along).coerceAtLeast(0.0)

        // Off-route probe: big offset sustained for several GPS samples means we took
        // a different road, not that the GPS drifted past a single threshold.
        val signalOff = offset > 35 + accuracy.coerceAtMost(40.0)
        // Sustained motion >120° off the road's own direction is evidence of a wrong
        // way, but at low speed GPS heading jitter is huge, so it only counts above 4 m/s.
        val wrongWay = speedMs > 4.0 && Geo.angleDiff(routeBearing, heading) > 120.0
        // One good sample resets the count, so three consecutive bad ones are needed. The offset
        // limit is 35 m plus accuracy capped at 40, e.g. 45 m at 10 m accuracy and at most 75 m.
        offCount = if (signalOff || wrongWay) offCount + 1 else 0
        val offRoute = offCount >= 3

        // Arrived: very close to the end, or close with no announcement left ahead.
        val arrived = remaining < 25.0 || (remaining < 60.0 && nextIndex < 0)

        // nextIndex is forced to -1 on arrival, but distanceToNext keeps its computed value.
        return Progress(snapped, routeBearing, offset, along, if (arrived) -1 else nextIndex, distanceToNext, remaining, offRoute, arrived)
    }

    /** Distance (m) from p to segment ab plus the projection fraction t along it [0,1]. */
    private fun distanceToSegment(p: Pt, a: Pt, b: Pt): Pair<Double, Double> {
        // Flat local plane in metres centred on p, so p is the origin. Example: at latitude 60°, a
        // degree of longitude is about 55660 m.
        val kx = 111320.0 * cos(Math.toRadians(p.lat)); val ky = 110540.0
        val px = (a.lon - p.lon) * kx; val py = (a.lat - p.lat) * ky
        val qx = (b.lon - p.lon) * kx; val qy = (b.lat - p.lat) * ky
        val dx = qx - px; val dy = qy - py
        val len = dx * dx + dy * dy
        // t is clamped to the segment ends. A zero-length segment uses t = 0.
        val t = if (len == 0.0) 0.0 else (-(px * dx + py * dy) / len).coerceIn(0.0, 1.0)
        val cx = px + dx * t; val cy = py + dy * t
        return Math.sqrt(cx * cx + cy * cy) to t
    }
}
