package com.nortalix.orbitgps

import com.nortalix.orbitgps.Fixtures.M1
import com.nortalix.orbitgps.Fixtures.M5
import com.nortalix.orbitgps.Fixtures.OAK_END
import com.nortalix.orbitgps.OfflineMaps.Kind
import com.nortalix.orbitgps.OfflineMaps.MapStyle
import com.nortalix.orbitgps.nav.Pt
import com.nortalix.orbitgps.search.Categories
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    /**
     * A getter, so each use reads NavCore.search as it is now, after installSearch has run.
     */
    private val search get() = NavCore.search

    @Before
    fun install() {
        Fixtures.installSearch()
    }

    private fun names(text: String, near: Pt? = M5) = search.search(text, near).map { it.name }

    @Test
    fun searchMatchesFoldedPrefixesAndOrdersTheHits() {
        // Both accented letters are folded, and "Nord Café" ranks first because it starts with the
        // first word typed.
        assertEquals(listOf("Nord Café", "Café du Nord"), names("Nörd caf"))
        // A curly apostrophe matches the straight one in the stored name.
        assertEquals(listOf("Joe's Diner"), names("Joe’s"))
        // Extra text after a comma still finds the place.
        assertEquals(listOf("Shell"), names("Shell, British Columbia"))
        // The exact house number first, then names that start with the first word, then nearness.
        assertEquals("12 Oak Street", names("12 oak").first())
        // Near OAK_END, the street comes first and its house numbers follow by distance from that
        // point.
        assertEquals(listOf("Oak Street", "140 Oak Street", "120 Oak Street", "100 Oak Street", "12 Oak Street"),
            names("oak", OAK_END))
        assertTrue(names("bc").isEmpty())
    }

    @Test
    fun aMissingHouseNumberGivesTheClosestOnTheNearestStreet() {
        val near = search.search("125 oak street", M5)
        // 125 is not on the street, so the closest numbers come back: 120, then 140, then 100.
        assertEquals(listOf("120 Oak Street", "140 Oak Street", "100 Oak Street"), near.map { it.name })
        assertEquals("closest to 125", near.first().category)
        // Without a position, four results come back instead of three.
        assertEquals(4, names("125 oak street", null).size)
        // A number too long to be a house number (a pasted phone number) finds nothing.
        assertTrue(names("60455501234 oak street").isEmpty())
    }

    @Test
    fun nearbyFollowsTheRouteAheadElseDistance() {
        val gas = Categories.all.first { it.label == "Gas" }
        // With no route, results are ordered by straight-line distance from M1.
        assertEquals(listOf("Esso", "Shell", "Chevron"), search.nearby(gas, M1).map { it.place.name })
        // At latitude 49.26, 0.000687 degrees of longitude is about 111320 × cos(49.26°) ×
        // 0.000687 ≈ 50 m, so 23 points cover about 1.1 km.
        val ahead = (0..22).map { Pt(49.26, M5.lon + it * 0.000687) } // Main Street east of Oak, 50 m apart
        val along = search.nearby(gas, M5, ahead)
        // Along the route ahead, Chevron drops out and Shell is reached after about 800 m.
        assertEquals(listOf("Esso", "Shell"), along.map { it.place.name })
        assertTrue(along[1].distance in 700.0..900.0)
        // No place within 2 km of the route: straight-line distances from the fix.
        val far = search.nearby(gas, M5, listOf(Pt(48.4, -123.4), Pt(48.41, -123.4)))
        assertEquals(3, far.size)
        // The fallback sets no offRoute value.
        assertNull(far.first().offRoute)
    }

    @Test
    fun nearestAddressCountsAStreet60mFartherWithin300m() {
        assertEquals("140 Oak Street, Oak Street, Vancouver", search.nearestAddress(Pt(49.25745, -123.1362)))
        // The point lies about 1.4 km north of the first one, too far for any address, so the
        // result is null.
        assertNull(search.nearestAddress(Pt(49.27, -123.1362)))
    }

    @Test
    fun stylesPointAtTheSlotFilesAndDropWhatIsMissing() {
        val app = NavCore.app
        val std = OfflineMaps.styleJson(app)
        // The standard style points its tile source at the map slot's absolute path.
        assertTrue(std.contains("pmtiles://file://${OfflineMaps.mapFile(app).absolutePath}"))
        assertFalse(std == OfflineMaps.styleJson(app, night = true))
        // Topo without terrain is the standard style.
        assertEquals(std, OfflineMaps.styleJson(app, wanted = MapStyle.TOPO))
        OfflineMaps.file(app, Kind.TERRAIN).writeBytes(Fixtures.pmtiles(2))
        val topo = JSONObject(OfflineMaps.styleJson(app, wanted = MapStyle.TOPO))
        assertTrue(topo.getJSONObject("sources").has("terrain"))
        assertFalse(topo.getJSONObject("sources").has("contours"))
        // With no contours file, neither the source nor any layer that uses it is kept.
        assertFalse(topo.toString().contains("\"source\":\"contours\""))
        OfflineMaps.file(app, Kind.CONTOURS).writeBytes(Fixtures.pmtiles(1, """{"id":"contours"}"""))
        // The arguments are night = true and wanted = TOPO.
        val withContours = OfflineMaps.styleJson(app, true, MapStyle.TOPO)
        assertTrue(withContours.contains("pmtiles://file://${OfflineMaps.file(app, Kind.CONTOURS).absolutePath}"))
    }
}
