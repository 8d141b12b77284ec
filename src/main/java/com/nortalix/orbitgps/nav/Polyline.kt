/*
 * Decodes an encoded polyline into points: each coordinate is a variable-length group of 5-bit
 * chunks holding a zigzag-signed delta, added to running lat/lng integers and divided by
 * 10^precision.
 */
package com.nortalix.orbitgps.nav

import kotlin.math.pow

/** Google encoded-polyline decoder. */
object Polyline {
    fun decode(s: String, precision: Int): List<Pt> {
        val factor = 10.0.pow(precision)
        val out = ArrayList<Pt>()
        var lat = 0L; var lng = 0L; var i = 0
        while (i < s.length) {
            var shift = 0; var result = 0L
            do {
                val b = s[i++].code - 63
                result = result or ((b and 0x1f).toLong() shl shift)
                shift += 5
            } while (b >= 0x20)
            // Zigzag decode: an odd result is negative, so 3 becomes inv(1) = -2, while 4 becomes
            // 2.
            lat += if (result and 1L != 0L) (result shr 1).inv() else (result shr 1)

            shift = 0; result = 0L
            do {
                val b = s[i++].code - 63
                result = result or ((b and 0x1f).toLong() shl shift)
                shift += 5
            } while (b >= 0x20)
            lng += if (result and 1L != 0L) (result shr 1).inv() else (result shr 1)

            out.add(Pt(lat / factor, lng / factor))
        }
        return out
    }
}
