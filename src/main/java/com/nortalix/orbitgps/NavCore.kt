/*
 * Keeps one process-wide navigation session: it holds the engines built in init, the current mode,
 * the destination, any intermediate stops and the latest position. Mode moves from IDLE to PREVIEW
 * through preview (or setPreviewForTest), to NAVIGATING through start, and back to IDLE through
 * stop or cancelPreview. Every GPS fix, or a synthetic one from the demo cursor, goes through
 * handleFix, which advances the Navigator, drops passed stops, snaps the shown position, refreshes
 * the notification and then notifies listeners. Routing results arrive asynchronously and are
 * posted to the main handler, where each is checked against the current state before it is
 * applied. init must run first, because every lateinit engine is only assigned there.
 */
package com.nortalix.orbitgps

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import com.nortalix.orbitgps.nav.Geo
import com.nortalix.orbitgps.nav.NavStep
import com.nortalix.orbitgps.nav.Navigator
import com.nortalix.orbitgps.nav.Pt
import com.nortalix.orbitgps.nav.Route
import com.nortalix.orbitgps.nav.RouteService
import com.nortalix.orbitgps.nav.RouteTracker
import com.nortalix.orbitgps.search.SavedPlaces
import com.nortalix.orbitgps.search.SearchDb
import com.nortalix.orbitgps.voice.PromptEngine
import com.nortalix.orbitgps.voice.VoicePlayer

/**
 * The process-wide brain. Owns the GPS fix, the active Navigator, the voice
 * player, the routing engine and search.
 */
object NavCore {

    /**
     * IDLE has no destination; PREVIEW has a destination plus either a route, an error or neither
     * while routing; NAVIGATING has a live navigator.
     */
    enum class Mode { IDLE, PREVIEW, NAVIGATING }

    /**
     * Both methods default to no-ops, so a listener overrides only what it needs; onStateChanged
     * fires from changed() after every mode, route or stop change.
     */
    interface Listener {
        fun onStateChanged() {}
        /** Every GPS fix. `shown` = map-matched position (== raw when not snapped). */
        fun onFix(raw: Location, shown: Location) {}
    }

    lateinit var app: Context
        private set
    lateinit var settings: Settings
        private set
    lateinit var voice: VoicePlayer
        private set
    lateinit var routes: RouteService
        private set
    lateinit var search: SearchDb
        private set
    lateinit var saved: SavedPlaces
        private set

    private lateinit var gps: GpsTracker
    /**
     * Makes init idempotent: a second call returns before any engine is rebuilt.
     */
    private var initialised = false
    /**
     * Route callbacks are posted here so that all state changes happen on the main thread; the
     * same handler also drives the demo ticks and the delayed arrival reset.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * A set, so adding the same listener twice registers it once.
     */
    private val listeners = mutableSetOf<Listener>()

    // --- public state -------------------------------------------------------
    var mode = Mode.IDLE
        private set
    var lastFix: Location? = null
        private set
    var lastShown: Location? = null
        private set
    var previewRoute: Route? = null
        private set
    var previewError: String? = null
        private set
    var navigator: Navigator? = null
        private set
    var progress: RouteTracker.Progress? = null
        private set
    var destinationName: String = ""
        private set
    var destinationDetail: String = ""
        private set
    var destination: Pt? = null
        private set
    var simulating = false
        private set
    var stops: List<Stop> = emptyList()
        private set
    var stopError: String? = null
        private set

    /**
     * Named claims on the GPS receiver; it stops only when the last claim is released, so
     * releasing "nav" leaves it running for other holders.
     */
    private val holders = mutableSetOf<String>()
    /**
     * The last text sent to the notification, kept so identical updates are skipped.
     */
    private var lastNotif = ""
    /**
     * Ensures the arrival reset is posted once per trip; start clears it.
     */
    private var arrivalScheduled = false

    // Demo-drive cursor
    private var simAlong = 0.0
    /**
     * Distance advanced per one-second tick, in the same units as route.length; start recomputes
     * it from the route.
     */
    private var simSpeed = 15.0
    /**
     * Each run moves the cursor one tick's distance, clamped to the route end, builds a synthetic
     * Location with the current segment's bearing and reposts itself after 1000 ms; it stops once
     * there is no navigator, the trip has arrived or simulation is off.
     */
    private val simTick = object : Runnable {
        override fun run() {
            val nav = navigator ?: return
            if (nav.arrived || !simulating) return
            val route = nav.route
            simAlong = (simAlong + simSpeed).coerceAtMost(route.length)
            val (pt, brg) = pointAlong(route, simAlong)
            val loc = Location("demo").apply {
                latitude = pt.lat; longitude = pt.lon
                bearing = brg.toFloat(); speed = simSpeed.toFloat(); accuracy = 5f
                time = System.currentTimeMillis()
            }
            handleFix(loc)
            main.postDelayed(this, 1000)
        }
    }

    data class Stop(val pt: Pt, val name: String)

    val secondsSinceFix get() = gps.secondsSinceFix
    val gpsEnabled get() = gps.isGpsEnabled
    /** How many stops have been dropped as passed since the current route was computed. */
    private var droppedOnThisRoute = 0

    // --- lifecycle ----------------------------------------------------------
    fun init(ctx: Context) {
        if (initialised) return
        initialised = true
        app = ctx.applicationContext
        settings = Settings(app)
        voice = VoicePlayer(app)
        routes = RouteService(app).also { it.warmUp() }
        search = SearchDb(app)
        saved = SavedPlaces(app)
        // Real fixes are dropped while simulating, so the demo cursor is the only position source.
        gps = GpsTracker(app) { if (!simulating) handleFix(it) }
        applySettings()
    }

    fun applySettings() {
        voice.muted = !settings.voiceOn
        // Volume is held as a percentage; for example 75 becomes 0.75.
        voice.volume = settings.volume / 100f
        voice.phoneSpeaker = settings.phoneSpeaker
        PromptEngine.warningScale = if (settings.earlyWarnings) 1.3 else 1.0
        routes.options = RouteService.Options(
            settings.avoidHighways, settings.avoidFerries, settings.avoidUnpaved
        )
    }

    /** Rebind the engines to the new on-disk dataset. */
    fun reloadRegion() {
        // The old engines are closed before replacements are built; applySettings then gives the
        // new RouteService the avoid options again.
        routes.close(); search.close()
        routes = RouteService(app).also { it.warmUp() }
        search = SearchDb(app)
        applySettings()
    }

    fun addListener(l: Listener) { listeners += l }
    fun removeListener(l: Listener) { listeners -= l }

    private fun changed() {
        // Iterates over a copy because a listener may remove itself during the callback, as the
        // one in navigateTo does.
        for (l in listeners.toList()) l.onStateChanged()
    }

    // --- GPS holders --------------------------------------------------------
    fun holdGps(who: String) {
        holders += who
        // Without permission the claim is still recorded, and permissionGranted starts GPS later.
        if (hasLocationPermission()) gps.start()
    }

    fun releaseGps(who: String) {
        holders -= who
        if (holders.isEmpty()) gps.stop()
    }

    fun hasLocationPermission() = ContextCompat.checkSelfPermission(
        app, Manifest.permission.ACCESS_FINE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED

    /** Call after the runtime permission prompt resolves. */
    fun permissionGranted() { if (holders.isNotEmpty()) gps.start() }

    // --- routing ------------------------------------------------------------
    fun preview(dest: Pt, name: String, detail: String = "") {
        // Previewing a new destination ends any running trip first.
        if (mode == Mode.NAVIGATING) stop()
        destination = dest
        destinationName = name
        destinationDetail = detail
        previewRoute = null
        previewError = null
        mode = Mode.PREVIEW
        // Fired before routing starts so the UI can show a pending preview with neither a route
        // nor an error.
        changed()

        val fix = lastFix
        if (fix == null) {
            previewError = app.getString(R.string.need_fix)
            changed(); return
        }
        if (!routes.available) {
            previewError = app.getString(R.string.routing_missing)
            changed(); return
        }
        val from = Pt(fix.latitude, fix.longitude)
        // Bearing is passed only above 2 m/s, where it is meaningful; at 1.5 m/s the heading is
        // null.
        val heading = if (fix.speed > 2f) fix.bearing.toDouble() else null
        routes.route(from, heading, dest) { r ->
            main.post {
                // user may have cancelled while we worked
                if (mode != Mode.PREVIEW || destination != dest) return@post
                r.onSuccess { previewRoute = it }
                r.onFailure { previewError = it.message }
                changed()
            }
        }
    }

    fun cancelPreview() {
        if (mode != Mode.PREVIEW) return
        mode = Mode.IDLE
        previewRoute = null; previewError = null; destination = null
        changed()
    }

    fun start(simulate: Boolean = false) {
        // Without a preview route and destination, start does nothing.
        val route = previewRoute ?: return
        val dest = destination ?: return
        // Fresh trip: stops belong to the trip.
        stops = emptyList(); droppedOnThisRoute = 0

        saved.addRecent(
            SavedPlaces.Saved(destinationName, destinationDetail, dest)
        )
        arrivalScheduled = false; lastNotif = ""
        // The reroute callback always targets this trip's destination, captured here.
        navigator = Navigator(
            route,
            { voice.speak(it) },
            { p, h -> reroute(p, h, dest) },
        )
        progress = null
        simulating = simulate
        mode = Mode.NAVIGATING
        holdGps("nav")
        NavigationService.start(app, app.getString(R.string.navigating_to, destinationName))
        changed()
        if (simulate) {
            simAlong = 0.0
            // Average speed over the route, clamped to 8..27; for example 5000 over 200 s gives
            // 25, while 5000 over 1000 s gives 5 and is raised to 8. Duration is floored at 1 to
            // avoid dividing by zero.
            simSpeed = (route.length / route.durationSec.coerceAtLeast(1.0))
                .coerceIn(8.0, 27.0)
            main.post(simTick)
        } else {
            // Feeds the last known fix at once, so progress appears without waiting for the next
            // GPS update.
            lastFix?.let(::handleFix)
        }
    }

    /** For headless tests: drive a synthetic GPS fix through the loop. */
    fun fixForTest(loc: Location) = handleFix(loc)

    /** For headless tests: present a precomputed preview route. */
    fun setPreviewForTest(route: Route, dest: Pt, name: String) {
        destination = dest; destinationName = name
        previewRoute = route; previewError = null
        mode = Mode.PREVIEW
        changed()
    }

    /** Route there and begin as soon as the preview route is ready. */
    fun navigateTo(dest: Pt, name: String, detail: String = "") {
        preview(dest, name, detail)
        // A preview that failed at once (no fix, no routing file) leaves nothing to wait for.
        if (previewError != null) return
        addListener(object : Listener {
            override fun onStateChanged() {
                // Leaves as soon as the preview it waits for is cancelled or replaced, so an old
                // listener can never start a later trip.
                if (mode != Mode.PREVIEW || destination != dest) {
                    removeListener(this); return
                }
                if (previewRoute != null) { removeListener(this); start(false) }
                else if (previewError != null) removeListener(this)
            }
        })
    }

    /**
     * Clears all trip and preview state; only the "nav" GPS claim is released.
     */
    fun stop() {
        stops = emptyList(); droppedOnThisRoute = 0; stopError = null
        main.removeCallbacks(simTick)
        NavigationService.stop(app)
        simulating = false
        navigator = null; progress = null
        previewRoute = null; destination = null
        mode = Mode.IDLE
        releaseGps("nav")
        changed()
    }

    /** Name of the stop a waypoint step belongs to, by its index among the route's waypoint steps. */
    fun stopName(step: NavStep): String? {
        // Waypoint steps are matched to stops by position; once stops have been dropped as passed,
        // the list is shorter by droppedOnThisRoute. For example, with 3 stops and 1 dropped,
        // waypoint step 1 maps to stops[0].
        val waypoints = currentRoute?.announced?.filter { it.maneuver?.waypoint == true }
            ?: return null
        val k = waypoints.indexOf(step).let { if (it < 0) return null else it }
        return stops.getOrNull(k - droppedOnThisRoute)?.name
    }

    /** Insert a stop into the active trip and reroute through all stops. */
    fun addStop(pt: Pt, name: String, done: (ok: Boolean) -> Unit = {}) {
        val dest = destination ?: return done(false)
        // Prefers the map-matched position over the raw fix.
        val from = lastShown ?: lastFix ?: return done(false)
        // The new stop is appended last, just before the destination.
        val next = stops + Stop(pt, name)
        val heading = if (from.speed > 2f) from.bearing.toDouble() else null
        routes.route(Pt(from.latitude, from.longitude), heading,
            next.map { it.pt }, dest) { r ->
            main.post {
                // If navigation ended while routing ran, the result is discarded and stops stay
                // unchanged.
                val nav = navigator ?: return@post done(false)
                r.onSuccess { route ->
                    stops = next; stopError = null; droppedOnThisRoute = 0
                    nav.replaceRoute(route); changed(); done(true)
                }
                r.onFailure { stopError = it.message; changed(); done(false) }
            }
        }
    }

    /** Replaces the current destination. */
    fun goInstead(pt: Pt, name: String, detail: String = "") {
        stop()
        navigateTo(pt, name, detail)
    }

    private fun dropPassedStops(prog: RouteTracker.Progress) {
        if (stops.isEmpty()) return
        val waypoints = navigator?.route?.announced?.filter { it.maneuver?.waypoint == true }
            ?: return
        // A waypoint counts as passed once progress is more than 30 beyond it; with a waypoint at
        // 1000, along 1040 passes it but along 1020 does not.
        val passed = waypoints.count { it.distanceFromStart < prog.along - 30 }
        // Only drop newly passed stops, and never more than we know about.
        if (passed in 1..(stops.size + droppedOnThisRoute) && passed > droppedOnThisRoute) {
            stops = stops.drop(passed - droppedOnThisRoute)
            droppedOnThisRoute = passed
        }
    }

    /**
     * Called by the Navigator with the current point and heading, routing through the stops still
     * remaining; only a successful result is applied.
     */
    private fun reroute(p: Pt, heading: Double, dest: Pt) {
        val via = stops.map { it.pt }
        routes.route(p, heading, via, dest) { r ->
            // Apply only if still navigating.
            main.post {
                val nav = navigator ?: return@post
                r.onSuccess {
                    // Route geometry is rebased: previously-passed stops are gone.
                    droppedOnThisRoute = 0
                    nav.replaceRoute(it); changed()
                }
            }
        }
    }

    // --- the fix loop -------------------------------------------------------
    private fun handleFix(loc: Location) {
        lastFix = loc
        var shown = loc
        navigator?.let { nav ->
            val prog = nav.update(
                Pt(loc.latitude, loc.longitude), loc.bearing.toDouble(), loc.speed.toDouble(),
                loc.accuracy.toDouble()
            )
            progress = prog
            if (prog != null) dropPassedStops(prog)
            // Snapping to the route happens only when on route and within 25 of it; an offset of
            // 30 shows the raw position.
            if (prog != null && !prog.offRoute && prog.offset < 25) {
                // A copy is used so the raw fix stays unchanged for lastFix and listeners.
                shown = Location(loc).apply {
                    latitude = prog.snapped.lat; longitude = prog.snapped.lon
                    // Keep the device's own bearing at rest (the arrow stays put),
                    // snap it to the road only while actually moving.
                    if (loc.speed > 1.5f) bearing = prog.routeBearing.toFloat()
                }
            }
            if (prog != null) updateNotification(nav, prog)
            // Waits 8 s on arrival, and the identity check keeps a delayed reset from ending a
            // newer trip.
            if (nav.arrived && !arrivalScheduled) {
                arrivalScheduled = true
                // Linger on the arrival screen, then reset to idle.
                main.postDelayed({ if (navigator === nav) stop() }, 8000)
            }
        }
        lastShown = shown
        for (l in listeners.toList()) l.onFix(loc, shown)
    }

    private fun updateNotification(nav: Navigator, prog: RouteTracker.Progress) {
        val next = nav.route.announced.getOrNull(prog.nextIndex)
        // Shows the arrival text when the trip has arrived or no next step exists, and the
        // recalculating text while off route; otherwise it shows distance and instruction, with
        // trailing periods trimmed.
        val text = when {
            nav.arrived || next == null -> app.getString(R.string.arrived_toast)
            prog.offRoute -> app.getString(R.string.recalculating)
            else -> "${Format.distance(prog.distanceToNext)} · " +
                next.instruction.trimEnd('.')
        }
        if (text != lastNotif) {
            lastNotif = text
            NavigationService.update(app, text)
        }
    }

    /** Point + heading at cumulative distance `d` (for the demo cursor). */
    fun pointAlong(r: Route, d: Double): Pair<Pt, Double> {
        val cum = r.cumulative
        // Finds the segment ending at or after d: 0 (d at the start) uses the first segment, and
        // -1 (d past the end) uses the last. For example, cumulative [0, 100, 250] with d = 175
        // gives i = 2 and t = 75/150 = 0.5; a zero-length segment gives t = 0.
        var i = cum.indexOfFirst { it >= d }
        if (i <= 0) i = if (i == 0) 1 else cum.size - 1
        val a = r.points[i - 1]; val b = r.points[i]
        val denom = cum[i] - cum[i - 1]
        val t = if (denom == 0.0) 0.0 else ((d - cum[i - 1]) / denom).coerceIn(0.0, 1.0)
        return Geo.lerp(a, b, t) to Geo.bearing(a, b)
    }

    fun secondsLeft(): Double {
        val nav = navigator ?: return 0.0
        val prog = progress ?: return nav.route.durationSec
        // Scales the full route duration by the fraction left; duration 600, length 6000 and
        // remaining 1500 give 150. Before the first progress it returns the full duration, and 0
        // when not navigating.
        return nav.route.durationSec * (prog.remaining / nav.route.length.coerceAtLeast(1.0))
    }

    /**
     * Prefers the navigator's route, which rerouting may have replaced, over the preview.
     */
    val currentRoute get() = navigator?.route ?: previewRoute

    /** While navigating, the route's points still ahead; null otherwise. */
    fun routeAhead(): List<Pt>? = if (mode == Mode.NAVIGATING) {
        val r = navigator?.route
        val a = progress?.along ?: 0.0
        // Before any progress, along is 0, so every point counts as ahead.
        r?.points?.filterIndexed { i, _ -> r.cumulative[i] >= a }
    } else null
}
