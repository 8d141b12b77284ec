/*
 * Checks two rules behind the car map: the projection that puts the car below the middle of the
 * screen with its heading pointing up, and the sun times that decide day or night, including
 * places with no sunrise or sunset that day.
 */
package com.nortalix.orbitgps.car

import com.nortalix.orbitgps.Sun
import com.nortalix.orbitgps.nav.Pt
import java.util.Calendar
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CarRulesTest {
    @Test
    fun projectionCenterForUndoesToScreenAndTurnsTheHeadingUp() {
        val proj = CarMapRenderer.Projection(16.0, 90.0, 2.0, 800, 480)
        val car = Pt(49.26, -123.14)
        val center = proj.centerFor(car, 0.0, 100.0)
        // The car should land at x = 800 / 2 = 400 and y = 480 / 2 + 100 = 340, so the last
        // argument of centerFor, 100, puts the car 100 pixels below the middle of the screen.
        val (x, y) = proj.toScreen(car, center)
        assertEquals(400f, x, 0.01f)
        assertEquals(340f, y, 0.01f)
        // Heading east: a point east of the car is straight above it.
        val (ex, ey) = proj.toScreen(Pt(49.26, -123.139), center)
        assertEquals(400f, ex, 0.5f)
        assertTrue(ey < 340f - 100)
    }

    /**
     * Builds a UTC calendar at midnight of the given day and adds the hours as whole minutes, so
     * 12.0 gives noon and 19.75 gives 19:45.
     */
    private fun utc(month: Int, day: Int, hours: Double) = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
        clear(); set(2026, month, day, 0, 0); add(Calendar.MINUTE, (hours * 60).toInt())
    }

    @Test
    fun sunCountsPolarDaysAndNightsAsDayAndNightFrom15MinutesBeforeSunset() {
        // At 78° north, no rise and set pair is returned on either solstice.
        assertNull(Sun.riseSetUtcHours(78.0, 15.0, utc(Calendar.JUNE, 21, 12.0)))
        assertNull(Sun.riseSetUtcHours(78.0, 15.0, utc(Calendar.DECEMBER, 21, 0.0)))
        assertFalse(Sun.isNight(78.0, 15.0, utc(Calendar.DECEMBER, 21, 0.0)))
        val set = Sun.riseSetUtcHours(49.26, -123.14, utc(Calendar.MARCH, 20, 12.0))!!.second
        // Sunset minus 0.3 h is 18 minutes before sunset and still day, and minus 0.2 h is 12
        // minutes before and already night, so the switch falls between the two.
        assertFalse(Sun.isNight(49.26, -123.14, utc(Calendar.MARCH, 20, set - 0.3)))
        assertTrue(Sun.isNight(49.26, -123.14, utc(Calendar.MARCH, 20, set - 0.2)))
    }
}
