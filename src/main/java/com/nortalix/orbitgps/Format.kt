package com.nortalix.orbitgps

import java.util.Locale

/** Text for values shown to the driver. */
object Format {
    /**
     * The same bands as the car's distances: under 1 km in metres rounded down to 10, under 10 km
     * in km with one decimal, beyond that in whole km. For example, 437.8 m gives "430 m".
     */
    fun distance(metres: Double): String = when {
        metres < 1000 -> "${((metres / 10).toInt() * 10).coerceAtLeast(0)} m"
        metres < 10000 -> String.format(Locale.US, "%.1f km", metres / 1000)
        else -> "${Math.round(metres / 1000)} km"
    }
}
