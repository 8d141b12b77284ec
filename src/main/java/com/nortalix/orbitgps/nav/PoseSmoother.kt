package com.nortalix.orbitgps.nav

import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin

/**
 * Interpolates the on-screen position + heading between discrete GPS fixes so
 * the car/arrow glides at display rate instead of teleporting on each fix.
 *
 * On each fix it:
 *  1. replaces the basis with the new fix, from which later poses are
 *     dead-reckoned using its reported speed+heading,
 *  2. keeps a small positional offset `old display position` minus `new
 *     physical position` and blends it to zero over [blendMs] — i.e. the
 *     icon starts a few metres where it was and smoothly slides onto the new
 *     fix instead of snapping the instant the fix arrives.
 *
 * [at] dead-reckons from the latest fix at the reported speed, then adds the
 * blended offset. When a route is provided, prediction follows the polyline so
 * cornering stays on the road.
 */
class PoseSmoother {
    data class Pose(val lat: Double, val lon: Double, val bearing: Double, val speed: Double)

    // Cap on how far past the last fix the pose is predicted.
    private val maxPredictMs = 1600L
    private val blendMs = 450.0          // time constant of the offset blend

    private class Basis(
        val pt: Pt, val bearing: Double, val speed: Double, val time: Long,
        val route: Route?, val along: Double?,
    )

    private var basis: Basis? = null
    private var offB = 0.0   // old display bearing - physical bearing
    private var offE = 0.0   // east metres: old display position - physical position
    private var offN = 0.0   // north metres: old display position - physical position
    private var offTime = 0L

    val hasFix: Boolean get() = basis != null

    fun onFix(
        p: Pt,
        bearing: Double,
        speedMs: Double,
        timeMs: Long,
        route: Route? = null,
        along: Double? = null,
    ) {
        // Where the icon is drawing right now, before this fix replaces the basis.
        val shownBefore = if (basis != null) at(timeMs) else null
        basis = Basis(p, bearing, speedMs.coerceAtLeast(0.0), timeMs, route, along)
        offTime = timeMs
        if (shownBefore == null) { offE = 0.0; offN = 0.0; offB = 0.0; return }

        val truth = rawAt(timeMs)
        val (e, nm) = metres(truth.lat, truth.lon, shownBefore.lat, shownBefore.lon)
        // 3600 = 60², so a display gap over 60 m snaps instead of sliding.
        if (e * e + nm * nm > 3600.0) { offE = 0.0; offN = 0.0; offB = 0.0; return } // >60 m jump: snap
        offE = e; offN = nm
        // Normalized so the bearing blends the short way around, e.g. 350° to 10° is -20°, not
        // 340°.
        offB = Geo.normalize(shownBefore.bearing - truth.bearing)
    }

    fun at(timeMs: Long): Pose {
        val truth = rawAt(timeMs)
        // Decays by e^-1 every 450 ms, e.g. 37% of the offset remains after 450 ms. Below 1%
        // (about 2.07 s) the raw pose is returned.
        val f = exp(-(timeMs - offTime).coerceAtLeast(0L) / blendMs)
        if (f < 0.01) return truth
        val (lat, lon) = offset(truth.lat, truth.lon, offE * f, offN * f)
        // The +360 keeps the result in [0, 360) for a truth bearing in that range, since offB·f is
        // at least -180.
        return truth.copy(lat = lat, lon = lon, bearing = (truth.bearing + offB * f + 360) % 360)
    }

    /**
     * Dead-reckoned estimate at [timeMs]. Route-aware while the reported speed
     * says the vehicle is actually moving; otherwise falls back to straight-line
     * dead reckoning for off-route / stopped cases.
     */
    private fun rawAt(timeMs: Long): Pose {
        // Before any fix, this returns a pose at 0,0.
        val b = basis ?: return Pose(0.0, 0.0, 0.0, 0.0)
        // Clamping to 0..1600 ms stops times before the fix from running backwards and stops a
        // stale fix from being projected indefinitely.
        val dt = (timeMs - b.time).coerceIn(0L, maxPredictMs) / 1000.0
        val travel = b.speed * dt
        b.route?.let { route ->
            val along = b.along ?: return@let
            // Below 0.5 m/s, straight-line reckoning is used, so a stopped vehicle keeps its
            // reported heading.
            if (b.speed > 0.5) {
                val nextAlong = (along + travel).coerceAtMost(route.length)
                val pos = pointAt(route, nextAlong)
                // The bearing is taken over a 20 m chord (5 m behind, 15 m ahead) to smooth short
                // zigzags.
                val lookAhead = pointAt(route, (nextAlong + 15).coerceAtMost(route.length))
                val lookBehind = pointAt(route, (nextAlong - 5).coerceAtLeast(0.0))
                // Near route ends both probes can clamp to the same point. In that case the fix's
                // bearing is kept.
                val nextBearing = if (Geo.distance(lookBehind, lookAhead) > 1.0) {
                    Geo.bearing(lookBehind, lookAhead)
                } else b.bearing
                return Pose(pos.lat, pos.lon, nextBearing, b.speed)
            }
        }
        val h = Math.toRadians(b.bearing)
        val (lat, lon) = offset(b.pt.lat, b.pt.lon, travel * sin(h), travel * cos(h))
        return Pose(lat, lon, b.bearing, b.speed)
    }

    companion object {
        /**
         * Metres per degree of latitude. East distances are scaled by cos(latitude).
         */
        private const val M_PER_DEG_LAT = 111_320.0

        fun metres(lat0: Double, lon0: Double, lat1: Double, lon1: Double): Pair<Double, Double> {
            val east = (lon1 - lon0) * M_PER_DEG_LAT * cos(Math.toRadians(lat0))
            val north = (lat1 - lat0) * M_PER_DEG_LAT
            return east to north
        }

        fun offset(lat: Double, lon: Double, east: Double, north: Double): Pair<Double, Double> =
            (lat + north / M_PER_DEG_LAT) to (lon + east / (M_PER_DEG_LAT * cos(Math.toRadians(lat))))

        fun pointAt(r: Route, d: Double): Pt {
            val cum = r.cumulative
            // Requires non-empty points, with cumulative the same size and non-decreasing.
            if (d <= 0.0) return r.points.first()
            if (d >= cum.last()) return r.points.last()
            var lo = 0
            var hi = cum.size - 1
            // Keeps cum[lo] < d <= cum[hi] so that lo and hi bracket one segment.
            while (hi - lo > 1) {
                val mid = (lo + hi) shr 1
                if (cum[mid] < d) lo = mid else hi = mid
            }
            val seg = (cum[hi] - cum[lo])
            // Duplicate consecutive points give a zero-length segment. Returning lo avoids
            // dividing by zero.
            if (seg <= 0.0) return r.points[lo]
            return Geo.lerp(r.points[lo], r.points[hi], (d - cum[lo]) / seg)
        }
    }
}
