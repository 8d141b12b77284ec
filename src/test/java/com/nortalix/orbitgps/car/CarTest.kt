/*
 * Drives the car screens through the car app testing library under Robolectric and checks what the
 * host would receive: templates, toasts, navigation start and end counts, trip updates and the
 * pixels drawn on the map surface. NavCore is reached statically, so its mode, fix, settings and
 * saved places are shared state. Each test therefore resets routing and search, stops any
 * navigation still running, and only then opens a new car session. Helpers read the top screen's
 * template, send clicks and then run the main looper, so posted work lands before the asserts.
 * Screens that load in the background are polled with waitFor until their template reports ready.
 */
package com.nortalix.orbitgps.car

import android.content.Context
import android.location.LocationManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.Surface
import androidx.car.app.SurfaceContainer
import com.nortalix.orbitgps.Settings
import org.robolectric.annotation.GraphicsMode
import androidx.car.app.OnDoneCallback
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.Distance
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.SearchTemplate
import androidx.car.app.model.Template
import androidx.car.app.navigation.model.Maneuver
import androidx.car.app.navigation.model.MessageInfo
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.car.app.navigation.model.RoutePreviewNavigationTemplate
import androidx.car.app.navigation.model.RoutingInfo
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestAppManager
import androidx.car.app.testing.TestCarContext
import androidx.car.app.testing.TestScreenManager
import androidx.car.app.testing.navigation.TestNavigationManager
import androidx.lifecycle.Lifecycle
import com.nortalix.orbitgps.Fixtures
import com.nortalix.orbitgps.Fixtures.M0
import com.nortalix.orbitgps.Fixtures.M1
import com.nortalix.orbitgps.Fixtures.OAK_END
import com.nortalix.orbitgps.Fixtures.fix
import com.nortalix.orbitgps.NavCore
import com.nortalix.orbitgps.nav.Pt
import com.nortalix.orbitgps.search.Categories
import com.nortalix.orbitgps.search.SavedPlaces
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The car screens as the host stand-in (app-testing) drives them, from OrbitCarAppService. */
@RunWith(RobolectricTestRunner::class)
class CarTest {
    private lateinit var car: TestCarContext
    private lateinit var session: SessionController
    /**
     * A destination on Oak Street that later tests preview and drive to, reaching arrival when the
     * fix gets there.
     */
    private val OAK_MID = Pt(49.2582, -123.13625)
    /**
     * A callback that does nothing, passed to every click and search-text event because the tests
     * ignore the result.
     */
    private val done = object : OnDoneCallback {}
    /**
     * These getters look the service up on each use, so they always follow the car context created
     * by open.
     */
    private val screens get() = car.getCarService(TestScreenManager::class.java)
    private val nav get() = car.getCarService(TestNavigationManager::class.java)
    /**
     * Toasts are turned into strings so a test can compare the latest one to the expected text.
     */
    private val toasts get() = car.getCarService(TestAppManager::class.java).toastsShown.map { it.toString() }

    @Before
    fun open() {
        Fixtures.installRouting()
        Fixtures.installSearch()
        // Stopping first means no earlier navigation run is still active when the new session
        // starts.
        if (NavCore.mode != NavCore.Mode.IDLE) NavCore.stop()
        Fixtures.openCar().let { (c, s) -> car = c; session = s }
    }

    /**
     * Runs every task queued on the main looper, including posted template updates, draws and
     * callbacks.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Asks the top screen for a new template on each call, so every read reflects the current
     * state.
     */
    private fun top(): Template = screens.top.onGetTemplate()
    /**
     * The non-null assertion fails the test if the action has no click handler; idle lets the
     * screen react before anything is checked.
     */
    private fun click(a: Action) { a.onClickDelegate!!.sendClick(done); idle() }
    private fun click(r: Row) { r.onClickDelegate!!.sendClick(done); idle() }
    /**
     * Rows come from a search or list template; any other template fails the test with that
     * template in the message.
     */
    private fun rows(t: Template) = when (t) {
        is SearchTemplate -> t.itemList!!
        is ListTemplate -> t.singleList!!
        else -> error(t)
    }.items.map { it as Row }
    /**
     * Only valid while the top template is a navigation template with an action strip; the tests
     * index into it by position.
     */
    private fun actions() = (top() as NavigationTemplate).actionStrip!!.actions
    /**
     * Reads the template once, then re-reads it on each pass of Fixtures.idleUntil and keeps the
     * last one read, so the caller gets the template that satisfied the predicate.
     */
    private fun waitFor(screen: Screen, ready: (Template) -> Boolean): Template {
        var t = screen.onGetTemplate()
        Fixtures.idleUntil { t = screen.onGetTemplate(); ready(t) }
        return t
    }

    @Test
    fun sessionValidatesHostsRegistersTheRendererAndHoldsGps() {
        // Builds the app service directly to check that its host validator allows at least one
        // host.
        val service = Robolectric.buildService(OrbitCarAppService::class.java).create().get()
        assertTrue(service.createHostValidator().allowedHosts.isNotEmpty())
        assertTrue(car.getCarService(TestAppManager::class.java).surfaceCallback is CarMapRenderer)
        // While the session is alive a GPS listener is registered, and moving the session to
        // DESTROYED has to remove it.
        val lm = shadowOf(NavCore.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        assertFalse(lm.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty())
        session.moveToState(Lifecycle.State.DESTROYED)
        assertTrue(lm.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty())
    }

    /** A car screen surface that draws into a bitmap and counts frames. */
    class Frames(val bitmap: Bitmap) : Surface(SurfaceTexture(0)) {
        /**
         * Counts frames only when a canvas is posted, so a draw that never finishes is not
         * counted.
         */
        var count = 0
        /**
         * Every lock returns a canvas over the same bitmap, so the test can read back the pixels
         * of the last frame.
         */
        override fun lockCanvas(inOutDirty: Rect?) = Canvas(bitmap)
        override fun unlockCanvasAndPost(canvas: Canvas) { count++ }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun mapSurfaceDrawsTheRouteAndArrowInTheThemeAndCoalescesFrames() {
        val frames = Frames(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888))
        val renderer = car.getCarService(TestAppManager::class.java).surfaceCallback as CarMapRenderer
        // The theme is set before the surface appears, so the first frame is drawn in it.
        NavCore.settings.theme = Settings.Theme.DAY
        Fixtures.preview(M1, OAK_END)
        renderer.onSurfaceAvailable(SurfaceContainer(frames, 400, 300, 160)); idle()
        assertEquals(Color.parseColor("#EBE8E3"), frames.bitmap.getPixel(5, 5))
        // The car sits low in the middle, heading (east) up, the route running ahead of it.
        assertEquals(Color.parseColor("#2FD0FF"), frames.bitmap.getPixel(200, 207))
        assertEquals(Color.parseColor("#2F8CFF"), frames.bitmap.getPixel(200, 60))

        // Switching the theme only takes effect once a new frame is drawn.
        NavCore.settings.theme = Settings.Theme.NIGHT
        val before = frames.count
        renderer.requestDraw()
        // Running exactly one task starts one draw and leaves it unfinished.
        shadowOf(Looper.getMainLooper()).runOneTask() // the snapshot is now in flight
        repeat(3) { renderer.requestDraw() }
        idle()
        // The three requests made while that draw was in flight merge into one, so two frames are
        // posted in total: the one in flight plus a single follow-up.
        assertEquals(before + 2, frames.count)
        assertEquals(Color.parseColor("#1A2230"), frames.bitmap.getPixel(5, 5))

        // A surface lost while a snapshot is in flight draws again when it comes back.
        renderer.requestDraw(); shadowOf(Looper.getMainLooper()).runOneTask()
        // The surface goes away while a draw is in flight; once it returns, exactly one more frame
        // is expected, for a total of before + 3.
        renderer.onSurfaceDestroyed(SurfaceContainer(frames, 400, 300, 160))
        renderer.onSurfaceAvailable(SurfaceContainer(frames, 400, 300, 160)); idle()
        assertEquals(before + 3, frames.count)
    }

    @Test
    fun idleHomeAndWorkToastWhenUnsetElsePreview() {
        // Home is cleared in case the shared saved places still hold it.
        NavCore.saved.clear(SavedPlaces.Slot.HOME)
        // In the idle action strip, index 0 opens search, 1 is home and 2 is work.
        click(actions()[1])
        assertEquals("Home is not set. Set it on your phone.", toasts.last())
        NavCore.saved.set(SavedPlaces.Slot.WORK, SavedPlaces.Saved("Office", "Oak Street", OAK_END))
        click(actions()[2])
        assertTrue(screens.top is CarPreviewScreen)
    }

    @Test
    fun searchListsShortcutsAndSavedThenResultsNearTheFix() {
        // Search results are expected to be measured from this fix.
        NavCore.fixForTest(fix(M1))
        NavCore.saved.addFavourite(SavedPlaces.Saved("Gym", "", OAK_END))
        click(actions()[0])
        val screen = screens.top as CarSearchScreen
        val blank = rows(top())
        // With an empty query, the four category shortcuts come first, followed by saved
        // favourites.
        assertEquals(listOf("⛽ Gas", "🍔 Food", "☕ Coffee", "🅿️ Rest areas", "Gym"), blank.map { it.title.toString() }.take(5))
        (top() as SearchTemplate).searchCallbackDelegate.sendSearchTextChanged("shell", done)
        // Search results load in the background, so the test waits until Shell is the first row;
        // it should also be the only row.
        val found = rows(waitFor(screen) { rows(it).firstOrNull()?.title?.toString() == "Shell" }).single()
        assertEquals("1.6 km · Fuel · Main Street, Vancouver", found.texts.single().toString())
        (top() as SearchTemplate).searchCallbackDelegate.sendSearchTextChanged("zzz", done)
        // The waited-for template only shows that the list is empty; the message is read from a
        // newly built template.
        assertEquals("No results", rows(waitFor(screen) { rows(it).isEmpty() }).let {
            (top() as SearchTemplate).itemList!!.noItemsMessage.toString() })
        // The row from the earlier results can still be clicked after the list has changed, and it
        // opens a route preview.
        click(found)
        assertTrue(screens.top is CarPreviewScreen)
    }

    @Test
    fun categoryListsPlacesNearTheFixOrAheadWhileNavigating() {
        val gas = Categories.all.first { it.label == "Gas" }
        NavCore.fixForTest(fix(M1))
        // With the fix at M1 and no navigation, this category finds nothing, and the test waits
        // for loading to end before reading the empty message.
        val hotels = CarCategoryScreen(car, Categories.all.first { it.label == "Hotels" })
        assertEquals("Nothing found nearby", rows(waitFor(hotels) { !(it as ListTemplate).isLoading }).let {
            (hotels.onGetTemplate() as ListTemplate).singleList!!.noItemsMessage.toString() })
        Fixtures.preview(M0, Pt(49.2564, -123.1225))
        // Once navigation starts, the category list is built along the route ahead rather than
        // around the fix.
        NavCore.start()
        val ahead = CarCategoryScreen(car, gas)
        val list = rows(waitFor(ahead) { !(it as ListTemplate).isLoading })
        // Chevron is 6 km off the route.
        assertEquals(listOf("Esso", "Shell"), list.map { it.title.toString() })
        // While navigating, the row distance is measured ahead along the route and ends with the
        // word ahead.
        assertTrue(list[1].texts.single().toString().endsWith(" ahead · Main Street, Vancouver"))
    }

    @Test
    fun previewShowsTheRouteGoStartsAndLeavingCancels() {
        NavCore.fixForTest(fix(M1))
        screens.push(CarPreviewScreen(car, OAK_END, "Oak Street", ""))
        val preview = screens.top
        // The first template is a loading preview while the route is computed in the background.
        assertTrue((preview.onGetTemplate() as RoutePreviewNavigationTemplate).isLoading)
        val t = waitFor(preview) { !(it as RoutePreviewNavigationTemplate).isLoading } as RoutePreviewNavigationTemplate
        assertEquals(1, t.itemList!!.items.size)
        click(t.navigateAction!!)
        assertEquals(NavCore.Mode.NAVIGATING, NavCore.mode)
        assertTrue(screens.top is NavScreen)
        // Pressing navigate switches NavCore to NAVIGATING, pushes NavScreen and reports exactly
        // one start to the host.
        assertEquals(1, nav.navigationStartedCount)

        NavCore.stop()
        // A destination that cannot be routed to replaces the preview with a No route message.
        screens.push(CarPreviewScreen(car, Pt(48.8, -123.6), "Nowhere", ""))
        val error = waitFor(screens.top) { it is MessageTemplate } as MessageTemplate
        assertEquals("No route", error.title.toString())
        // Leaving the preview without starting must leave NavCore idle.
        screens.pop(); idle()
        assertEquals(NavCore.Mode.IDLE, NavCore.mode)
    }

    @Test
    fun navigatingSendsTripsStepsAndEndsOnceWithTheHost() {
        Fixtures.preview(M1, OAK_END, "Oak Street")
        // The host's auto-drive callback turns on simulation; that run is then stopped so a real
        // one can start.
        nav.navigationManagerCallback!!.onAutoDriveEnabled()
        assertTrue(NavCore.simulating)
        NavCore.stop()
        Fixtures.preview(M1, OAK_MID, "Oak Street")
        NavCore.start(); idle()
        // A fix at M1 makes the template report the next turn and the trip sent to the host.
        NavCore.fixForTest(fix(M1)); idle()
        val info = (top() as NavigationTemplate).navigationInfo as RoutingInfo
        assertEquals(Maneuver.TYPE_TURN_NORMAL_RIGHT, info.currentStep!!.maneuver!!.type)
        assertEquals(Distance.UNIT_METERS, info.currentDistance!!.displayUnit)
        // The distance to the turn is shown in metres as 790, not converted to kilometres.
        assertEquals(790.0, info.currentDistance!!.displayDistance, 0.0)
        assertTrue(info.nextStep != null) // the arrival is 200 m after the turn
        assertEquals("Main Street", nav.tripsSent.last().currentRoad.toString())
        // Index 2 of the strip toggles voice; voice is turned back on afterwards and applied, so
        // the later steps run with it on.
        click(actions()[2])
        assertEquals("Voice guidance off", toasts.last())
        assertFalse(NavCore.settings.voiceOn)
        NavCore.settings.voiceOn = true; NavCore.applySettings()

        // Three fixes in a row away from the route should make routing info show loading while a
        // new route is fetched.
        for (i in 1..3) NavCore.fixForTest(fix(Pt(49.265, -123.14)))
        assertTrue(((top() as NavigationTemplate).navigationInfo as RoutingInfo).isLoading)
        // Two fixes heading south bring the car back onto Oak Street and then to the destination,
        // which sets arrived and shows the arrival message.
        NavCore.fixForTest(fix(Pt(49.2590, -123.13625), 180.0)); NavCore.fixForTest(fix(OAK_MID, 180.0))
        assertTrue(NavCore.navigator!!.arrived)
        assertEquals("You have arrived", ((top() as NavigationTemplate).navigationInfo as MessageInfo).title.toString())
        click(actions()[1])
        assertEquals(NavCore.Mode.IDLE, NavCore.mode)
        // The test held two runs, the simulated one that was stopped and the one just ended, so
        // the host should count two starts and two ends.
        assertEquals(2, nav.navigationEndedCount)
        assertEquals(2, nav.navigationStartedCount)
    }
}
