/*
 * Decides whether it is night at a location by approximating the equation of time and solar
 * declination from the day of year and deriving sunrise and sunset as UTC hours. isNight moves the
 * given instant to UTC and compares it with those hours on a 24-hour circle, so days whose sunset
 * falls past midnight UTC still work. Polar day or night makes riseSetUtcHours return null, which
 * isNight treats as not night.
 */
package com.nortalix.orbitgps

import java.util.Calendar
import java.util.TimeZone
import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan

/** Sunrise/sunset from lat/lon and a calendar day. */
object Sun {
    fun isNight(lat: Double, lon: Double, now: Calendar = Calendar.getInstance()): Boolean {
        val (riseUtc, setUtc) = riseSetUtcHours(lat, lon, now) ?: return false // polar day/night
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            timeInMillis = now.timeInMillis
        }
        // Fractional UTC hour of the instant; seconds are ignored.
        val t = utc.get(Calendar.HOUR_OF_DAY) + utc.get(Calendar.MINUTE) / 60.0
        // Day length on the 24-hour circle, e.g. rise 20.0 and set 4.0 give ((-16 % 24) + 24) % 24
        // = 8 hours.
        val daylen = ((setUtc - riseUtc) % 24 + 24) % 24
        // Hours elapsed since sunrise, wrapped the same way: at t = 2 with rise 20, since is 6,
        // which is under 8 - 0.25, so it counts as day.
        val since = ((t - riseUtc) % 24 + 24) % 24
        return since > daylen - 0.25 // night starts 15 min before sunset
    }

    /** Returns sunrise/sunset as UTC hours, or null for polar day/night. */
    fun riseSetUtcHours(lat: Double, lon: Double, day: Calendar): Pair<Double, Double>? {
        // The day number comes from the calendar's own time zone, not from UTC.
        val n = day.get(Calendar.DAY_OF_YEAR).toDouble()
        // Fractional year in radians.
        val g = 2 * PI / 365.0 * (n - 1)
        // Equation of time, in minutes.
        val eqTime = 229.18 * (0.000075 + 0.001868 * cos(g) - 0.032077 * sin(g) -
                0.014615 * cos(2 * g) - 0.040849 * sin(2 * g))
        // Solar declination, in radians.
        val decl = 0.006918 - 0.399912 * cos(g) + 0.070257 * sin(g) -
                0.006758 * cos(2 * g) + 0.000907 * sin(2 * g) -
                0.002697 * cos(3 * g) + 0.00148 * sin(3 * g)
        val latR = Math.toRadians(lat)
        // 90.833 degrees is the usual sunrise zenith, allowing for refraction and the radius of
        // the sun's disc.
        val zen = Math.toRadians(90.833)
        val cosH = (cos(zen) / (cos(latR) * cos(decl))) - tan(latR) * tan(decl)
        // Outside [-1, 1] the sun never reaches that zenith on this day.
        if (cosH < -1 || cosH > 1) return null
        val h = Math.toDegrees(acos(cosH))
        // 720 minutes is noon at longitude 0 and each degree of longitude shifts it by 4 minutes.
        val rise = (720 - 4 * (lon + h) - eqTime) / 60.0
        val set = (720 - 4 * (lon - h) - eqTime) / 60.0
        // Adding 24 before the modulo brings negative times into range, e.g. a rise of -1.5
        // becomes 22.5.
        return ((rise + 24) % 24) to ((set + 24) % 24)
    }
}
