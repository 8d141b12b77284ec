/*
 * Brings up the app and the car session through Start.launch and checks that the car's navigation
 * template shows the waiting-for-GPS message before any fix.
 */
package com.nortalix.orbitgps

import androidx.car.app.navigation.model.MessageInfo
import androidx.car.app.navigation.model.NavigationTemplate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun appAndCarSessionComeUpWaitingForGps() {
        val (_, template) = Start.launch()
        val info = (template as NavigationTemplate).navigationInfo as MessageInfo
        assertEquals("Waiting for GPS…", info.title.toString())
    }
}
