/*
 * Drives MainActivity under Robolectric the way a person would. The helpers read view text, tap
 * views, type into the search box, wait for the result rows and work the latest AlertDialog.
 * NavCore's state carries over from one test to the next, so install() puts back the routing and
 * search fixtures, ends any trip and sets the day theme before each test. The tests then cover
 * search, categories, preview and Go, home, the navigation banner and the menu. launch, a, map and
 * gps are left public because PhoneStartTest calls them on an instance it builds itself.
 */
package com.nortalix.orbitgps

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridView
import android.widget.ListView
import android.widget.RadioGroup
import android.widget.Switch
import android.widget.TextView
import com.nortalix.orbitgps.Fixtures.M1
import com.nortalix.orbitgps.Fixtures.OAK_END
import com.nortalix.orbitgps.Fixtures.fix
import com.nortalix.orbitgps.OfflineMaps.Kind
import com.nortalix.orbitgps.search.SavedPlaces
import java.io.File
import java.time.Duration
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The phone screen as a person uses it: taps, typed text and the picker's result. */
@RunWith(RobolectricTestRunner::class)
class PhoneTest {
    /**
     * Set only by launch(); any view helper called before launch() throws
     * UninitializedPropertyAccessException.
     */
    lateinit var a: MainActivity

    @Before
    fun install() {
        Fixtures.installRouting()
        Fixtures.installSearch()
        // A trip left running by an earlier test would change what the screen shows, so it is
        // stopped first.
        if (NavCore.mode != NavCore.Mode.IDLE) NavCore.stop()
        NavCore.settings.theme = Settings.Theme.DAY
    }

    /**
     * ActivityController.setup() takes the activity through create, start and resume, so its views
     * exist on return.
     */
    fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { a = it }
    private fun text(id: Int) = a.requireViewById<TextView>(id).text.toString()
    private fun tap(id: Int) { a.requireViewById<View>(id).performClick() }
    private fun shown(id: Int) = a.requireViewById<View>(id).visibility == View.VISIBLE
    private fun list() = a.requireViewById<ListView>(R.id.searchResults)
    /**
     * Each row view is built fresh by the adapter, with no view to reuse, and read as [name,
     * detail, distance]; for example ["Gym", "Oak Street", "890 m"].
     */
    private fun rows() = (0 until list().adapter.count).map { i ->
        list().adapter.getView(i, null, list()).let { v ->
            listOf(R.id.placeName, R.id.placeDetail, R.id.placeDist).map { v.requireViewById<TextView>(it).text.toString() }
        }
    }
    /**
     * Results arrive after the text changes, not at once, so idleUntil runs the looper until the
     * predicate holds on the current rows.
     */
    private fun type(q: String, until: (List<List<String>>) -> Boolean) {
        a.requireViewById<EditText>(R.id.searchInput).setText(q)
        Fixtures.idleUntil { until(rows()) }
    }
    /**
     * Clicks adapter position i with no view and id 0.
     */
    private fun tapRow(i: Int) { list().performItemClick(null, i, 0) }
    /**
     * The cast throws if no dialog has been shown or the latest one is not an AlertDialog.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    private fun item(i: Int) = shadowOf(dialog()).clickOnItem(i)
    /**
     * Idling after the click lets any work the dialog button posts run before the next assertion.
     */
    private fun button(which: Int) { dialog().getButton(which).performClick(); shadowOf(Looper.getMainLooper()).idle() }
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Relies on getMapAsync having called back before it returns; if it has not, m!! throws.
     */
    fun map(): MapLibreMap { var m: MapLibreMap? = null; a.requireViewById<MapView>(R.id.mapView).getMapAsync { m = it }; return m!! }
    fun gps() = NavCore.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    @Test
    fun searchListsSavedPlacesThenHitsOrTheEmptyMessage() {
        // Distances in the rows are measured from this fix.
        NavCore.fixForTest(fix(M1))
        NavCore.saved.addFavourite(SavedPlaces.Saved("Gym", "Oak Street", OAK_END))
        launch()
        // Before anything is typed, the list shows saved places, with the favourite's distance
        // from M1.
        assertEquals(listOf("Gym", "Oak Street", "890 m"), rows().first())
        // The wait is on the first row's name, because rows from an earlier query can still be
        // showing.
        type("shell") { it.firstOrNull()?.first() == "Shell" }
        assertEquals(listOf("Shell", "Fuel · Main Street, Vancouver", "1.6 km"), rows().single())
        type("zzz") { it.isEmpty() }
        assertEquals("No results", text(R.id.searchEmpty))
    }

    @Test
    fun aCategoryListsPlacesAroundTheFix() {
        NavCore.fixForTest(fix(M1))
        launch()
        // The same three stations in the same order come back for the Gas category in SearchTest.
        a.requireViewById<GridView>(R.id.categoryGrid).performItemClick(null, 0, 0)
        Fixtures.idleUntil { rows().size == 3 }
        assertEquals(listOf("Esso", "Shell", "Chevron"), rows().map { it[0] })
    }

    @Test
    fun pickingPreviewsThenGoSaveOrAddAStopWhileNavigating() {
        NavCore.fixForTest(fix(M1))
        launch()
        type("oak street") { it.isNotEmpty() }
        tapRow(0)
        Fixtures.idleUntil { NavCore.previewRoute != null }
        assertTrue(shown(R.id.previewCard))
        assertEquals("Oak Street", text(R.id.previewTitle))
        // Matches text such as "1.2 km · 4 min".
        assertTrue(text(R.id.previewInfo).matches(Regex("""1\.\d km · \d+ min""")))
        tap(R.id.saveBtn)
        assertEquals("Oak Street", NavCore.saved.favourites().first().name)
        // Go in the preview card starts the trip.
        tap(R.id.goBtn)
        assertEquals(NavCore.Mode.NAVIGATING, NavCore.mode)
        type("esso") { it.firstOrNull()?.first() == "Esso" }
        tapRow(0)
        // While a trip is running, a picked place opens a dialog; its positive button adds the
        // place as a stop, and the toast confirming it comes later.
        button(DialogInterface.BUTTON_POSITIVE)
        Fixtures.idleUntil { toast() == "Stop added: Esso" }
        assertEquals(listOf("Esso"), NavCore.stops.map { it.name })
    }

    @Test
    fun homeIsSavedFromTheNextPickThenPreviewed() {
        // Home is cleared first, so the home button asks for a place instead of previewing.
        NavCore.saved.clear(SavedPlaces.Slot.HOME)
        NavCore.fixForTest(fix(M1))
        launch()
        tap(R.id.homeBtn)
        assertEquals("Find a place to save as home", a.requireViewById<EditText>(R.id.searchInput).hint)
        type("140 oak") { it.isNotEmpty() }
        tapRow(0)
        assertEquals("Home saved", toast())
        // Saving home from the pick leaves the mode IDLE; only the second tap on home starts a
        // preview.
        assertEquals(NavCore.Mode.IDLE, NavCore.mode)
        tap(R.id.homeBtn)
        assertEquals("140 Oak Street", NavCore.destinationName)
        assertEquals(NavCore.Mode.PREVIEW, NavCore.mode)
    }

    @Test
    fun navigatingShowsTheTurnTheEtaAndTheStatusAndMuteAndStopWork() {
        launch()
        Fixtures.preview(M1, OAK_END, "Oak Street")
        tap(R.id.goBtn)
        // The fix comes after Go, so the banner is filled from the first fix on the new route.
        NavCore.fixForTest(fix(M1))
        assertTrue(shown(R.id.navBanner) && shown(R.id.navBottom))
        assertEquals("turn right onto Oak Street", text(R.id.turnText))
        // 790 m to the turn out of 1.2 km left in total.
        assertEquals("790 m", text(R.id.turnDistance))
        assertEquals("1.2 km", text(R.id.remaining))
        assertTrue(text(R.id.eta).startsWith("Arrive at "))
        tap(R.id.navBanner)
        // Tapping the banner opens a list of the turns, two for this route.
        assertEquals(2, dialog().requireViewById<ListView>(R.id.turnsList).adapter.count)
        tap(R.id.muteBtn)
        assertEquals("Voice muted", toast())
        // muted.not() being false means the voice is muted.
        assertFalse(NavCore.voice.muted.not())
        tap(R.id.muteBtn)
        // Three fixes at a point away from the route, then one 200 ms display tick, are enough for
        // the status to show off-route.
        for (i in 1..3) NavCore.fixForTest(fix(com.nortalix.orbitgps.nav.Pt(49.265, -123.14)))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals("Off route, recalculating…", text(R.id.status))
        NavCore.stop()
        assertFalse(shown(R.id.navBanner))
        // The status line follows the display loop, with no fix or state change to prompt it.
        shadowOf(gps()).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals("GPS is off. Turn on location.", text(R.id.status))
    }

    @Test
    fun menuSavedPlacesFilesAndSettings() {
        NavCore.fixForTest(fix(OAK_END))
        launch()
        // Saved places: save the current location, named by the nearest address, then rename it.
        tap(R.id.menuBtn); item(0)
        // Picks the item just past the favourites, offset by two: item 2 when there are none.
        item(2 + NavCore.saved.favourites().size)
        Fixtures.idleUntil { toast() == "Saved to favourites" }
        // The name matches SearchTest's nearest address for a point next to OAK_END.
        assertEquals("140 Oak Street, Oak Street, Vancouver", NavCore.saved.favourites().first().name)
        tap(R.id.menuBtn); item(0); item(2)
        // The first positive button opens the rename dialog; its custom view holds the EditText,
        // and the second positive button saves the name.
        button(DialogInterface.BUTTON_POSITIVE)
        (dialog().requireViewById<ViewGroup>(android.R.id.custom).getChildAt(0) as EditText).setText("Corner")
        button(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Corner", NavCore.saved.favourites().first().name)

        // Offline files: pick a map file through the system's picker.
        val picked = File(Files.createTempDirectory("pick").toFile(), "region.pmtiles").apply { writeBytes(Fixtures.pmtiles(1)) }
        // The map slot is emptied first, so the toast and the inline style can only come from the
        // picked file.
        OfflineMaps.delete(NavCore.app, Kind.MAP)
        // The item after one entry per Kind opens the system picker.
        tap(R.id.menuBtn); item(1); item(Kind.values().size)
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        // The picker's result is faked as a ClipData holding a single file Uri.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK,
            Intent().apply { clipData = ClipData.newRawUri("", Uri.fromFile(picked)) })
        Fixtures.idleUntil { toast() == "map: installed" }
        // Once a map file is installed, the style is set as JSON instead of by URI.
        assertNotNull(map().styleBuilder!!.json)

        // Settings: each change is stored and applied.
        tap(R.id.menuBtn); item(2)
        val d = dialog()
        d.requireViewById<Switch>(R.id.swHighways).performClick()
        // The switch writes the route option straight away, with no save step.
        assertTrue(NavCore.routes.options.avoidHighways)
        d.requireViewById<RadioGroup>(R.id.rgTheme).check(R.id.rbNight)
        assertTrue(map().styleBuilder!!.json!!.contains("#1a2230"))
        d.requireViewById<RadioGroup>(R.id.rgStyle).check(R.id.rbTopo)
        // Topo with no terrain file falls back to Standard, as styleJson does in SearchTest.
        assertEquals("Topo needs the terrain file; showing Standard.", toast())
        d.requireViewById<View>(R.id.btnVoiceCheck).performClick()
        assertEquals("in 500 metres turn right then turn left", Fixtures.spoken().last())
        // Settings persist between tests, so the values this test changed are put back.
        NavCore.settings.avoidHighways = false; NavCore.settings.mapStyle = OfflineMaps.MapStyle.STANDARD
    }
}
