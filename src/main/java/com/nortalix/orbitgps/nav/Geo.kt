/*
 * Computes metre distances, compass bearings, linear interpolation and wrapped angle differences
 * for lat/lon points, using a flat approximation where longitude deltas are scaled by the cosine
 * of the mean latitude; distance and bearing share this projection.
 */
package com.nortalix.orbitgps.nav

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sqrt

/** Geo helpers. */
object Geo {
    /**
     * Mean Earth radius in metres, so distance returns metres.
     */
    private const val R = 6_371_000.0

    fun distance(a: Pt, b: Pt): Double {
        val mid = Math.toRadians((a.lat + b.lat) / 2)
        val dx = Math.toRadians(b.lon - a.lon) * cos(mid)
        val dy = Math.toRadians(b.lat - a.lat)
        return sqrt(dx * dx + dy * dy) * R
    }

    /** Bearing of a->b in degrees [0,360). */
    fun bearing(a: Pt, b: Pt): Double {
        val mid = Math.toRadians((a.lat + b.lat) / 2)
        val y = Math.toRadians(b.lon - a.lon) * cos(mid)
        val x = Math.toRadians(b.lat - a.lat)
        return (Math.toDegrees(atan2(y, x)) + 360) % 360
    }

    /**
     * Example: angleDiff(350, 10) wraps 340 to -20 and returns 20.
     */
    fun angleDiff(a: Double, b: Double): Double =
        abs(normalize(a - b))

    fun lerp(a: Pt, b: Pt, t: Double) = Pt(a.lat + (b.lat - a.lat) * t, a.lon + (b.lon - a.lon) * t)

    /** Normalize angle into [-180, 180]. */
    fun normalize(deg: Double): Double {
        var d = deg % 360
        if (d > 180) d -= 360
        if (d < -180) d += 360
        return d
    }
}
