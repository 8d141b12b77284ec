/*
 * Checks the errors a preview can end in, in order: no fix yet, routing missing, and no road to
 * the point. Between these, a preview with a fix and routing must give a route of about the
 * expected length and duration with no error. Routing is deleted and reloaded, then installed
 * again, so the middle steps depend on that order.
 */
package com.nortalix.orbitgps

import com.nortalix.orbitgps.Fixtures.M1
import com.nortalix.orbitgps.Fixtures.OAK_END
import com.nortalix.orbitgps.nav.Pt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreviewTest {
    @Test
    fun previewNeedsAFixAndRoutingThenGivesTheRouteOrTheFriendlyError() {
        val app = Fixtures.app()
        // No fix has been given yet in this test, so the preview can only end in the need_fix
        // message.
        NavCore.preview(OAK_END, "Oak Street")
        assertEquals(app.getString(R.string.need_fix), NavCore.previewError)

        // Routing is reloaded after the delete so the engine sees that the file is gone.
        OfflineMaps.delete(app, OfflineMaps.Kind.ROUTING); NavCore.reloadRegion()
        // Asked to go there without routing: the routing file comes, and a later preview stays one.
        NavCore.fixForTest(Fixtures.fix(M1)); NavCore.navigateTo(OAK_END, "Oak Street")
        assertEquals(app.getString(R.string.routing_missing), NavCore.previewError)

        Fixtures.installRouting()
        Fixtures.preview(M1, OAK_END, "Oak Street")
        assertEquals(NavCore.Mode.PREVIEW, NavCore.mode)
        val route = NavCore.previewRoute!!
        assertNull(NavCore.previewError)
        // 4 blocks of Main Street (800 m) and two of Oak Street (400 m).
        assertEquals(1200.0, route.length, 60.0)
        assertTrue(route.durationSec in 60.0..400.0)

        // The point lies well outside the fixture region, so routing finds no road and the route
        // is null.
        Fixtures.preview(M1, Pt(48.8, -123.6))
        assertNull(NavCore.previewRoute)
        assertTrue(NavCore.previewError!!.startsWith("Couldn't find a road route there"))
    }
}
