package com.nortalix.orbitgps.nav

import android.content.Context
import com.nortalix.orbitgps.OfflineMaps
import com.valhalla.valhalla.Valhalla
import com.valhalla.valhalla.config.ValhallaConfigFactory
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Turns "go from my position to here" into a [Route] - **offline** - by binding
 * a [Valhalla] engine directly (libvalhalla JNI) over the downloaded road tiles.
 *
 * Call [route] off the main thread (we also self-thread below). One engine is
 * lazily loaded and reused.
 */
class RouteService(private val ctx: Context) {

    /** Driving-preference toggles sent to Valhalla as `auto` costing options.
     *  These are main-thread settings; route() reads them on the worker thread,
     *  so they're volatile. */
    data class Options(
        val avoidHighways: Boolean = false,   // stay off motorways/trunks
        val avoidFerries: Boolean = false,    // avoid ferry crossings
        val avoidUnpaved: Boolean = false,    // skip dirt/4WD tracks
    )
    @Volatile var options = Options()

    val available: Boolean get() = OfflineMaps.has(ctx, OfflineMaps.Kind.ROUTING)

    /**
     * All engine work runs on this one thread. engine() has no lock, so calling it only from here
     * is what stops two engines loading at once.
     */
    private val worker = Executors.newSingleThreadExecutor()
    @Volatile private var valhalla: Valhalla? = null
    /** Set if the native engine failed to load - lets [route] fail with a clear
     *  message instead of crashing. */
    @Volatile var loadError: String? = null
        private set

    /** Warm the engine up in the background so the first route is fast. Guarded:
     *  if the native lib can't load on this device, just record the error. */
    fun warmUp() {
        if (!available) return
        worker.execute { engine() }
    }

    /**
     * Returns the cached engine. If loading throws, it records the reason and returns null, and
     * valhalla stays null, so the next call tries to load again. A later success clears loadError.
     */
    private fun engine(): Valhalla? = valhalla ?: try {
        val tiles = OfflineMaps.file(ctx, OfflineMaps.Kind.ROUTING).absolutePath
        Valhalla(ctx, ValhallaConfigFactory.usingTileExtract(tiles)).also { valhalla = it; loadError = null }
    } catch (t: Throwable) { loadError = t.message ?: t.javaClass.simpleName; null }

    /** Compute a route; result on the engine thread (marshal to main if touching UI). */
    fun route(from: Pt, heading: Double?, to: Pt, done: (Result<Route>) -> Unit) =
        route(from, heading, emptyList(), to, done)

    /**
     * Compute the drivable road route through [via] (in order) as parked
     * viapoints. `via` is empty for a single-leg trip.
     *
     * **break** locations make each via point a parked viapoint rather than a
     * pass-through, so Valhalla emits a real per-viapoint maneuver.
     */
    fun route(from: Pt, heading: Double?, via: List<Pt>, to: Pt, done: (Result<Route>) -> Unit) {
        worker.execute {
            val result = runCatching {
                // The engine failing to load becomes a failed Result rather than a crash, because
                // error() throws inside runCatching.
                val v = engine() ?: error(loadError ?: "Routing data isn't loaded.")
                val locs = JSONArray().apply {
                    // The heading is sent as whole degrees with a ±60° tolerance, so the route
                    // starts in the direction the car is already moving.
                    put(JSONObject().put("lat", from.lat).put("lon", from.lon).also { loc ->
                        if (heading != null) loc.put("heading", heading.toInt()).put("heading_tolerance", 60)
                    })
                    for (w in via) put(JSONObject().put("lat", w.lat).put("lon", w.lon).put("type", "break"))
                    put(JSONObject().put("lat", to.lat).put("lon", to.lon))
                }
                val request = JSONObject()
                    .put("locations", locs)
                    .put("costing", "auto") // car routing
                    .put("costing_options", JSONObject().put("auto", JSONObject().apply {
                        // Driving preferences. Each key is omitted unless its toggle is on,
                        // so the default behaviour is unchanged.
                        val o = options
                        // All three toggles come from one read of options, so a change from the
                        // main thread can't mix old and new settings within one request.
                        if (o.avoidHighways) put("use_highways", 0.0)   // stay off motorways/trunks
                        if (o.avoidFerries)  put("use_ferry", 0.0)      // avoid ferry crossings
                        if (o.avoidUnpaved)  put("exclude_unpaved", true) // no dirt/4WD tracks
                    }))
                    .put("format", "osrm") // parsed by Route.fromOsrmJson
                    .put("directions_options", JSONObject().put("units", "kilometers"))
                // Convert engine failures to readable errors.
                val resp = try {
                    // Only Exception is caught here. The error() call rethrows it with friendlier
                    // text, and runCatching turns that into the failure.
                    v.routeRaw(request.toString())
                } catch (e: Exception) {
                    error(friendly(e.message ?: e.javaClass.simpleName))
                }
                // No road between the points: valhalla returns an error object (has "message",
                // no "routes"). Surface it rather than trying to parse it as a route.
                val j = JSONObject(resp)
                // This check must come before parsing: an error reply would fail in fromOsrmJson
                // with a less useful message.
                if (j.has("message") && !j.has("routes")) error(friendly(j.optString("message")))
                Route.fromOsrmJson(resp)
            }
            // Called on the worker thread for both success and failure.
            done(result)
        }
    }

    /** Make Valhalla's terse errors human for the screen. */
    private fun friendly(msg: String): String {
        return when {
            // Matching ignores case. "No path" is tested before "exceeds", so a message containing
            // both gets the unreachable text.
            msg.contains("No path", true) || msg.contains("No suitable edges", true) ->
                "Couldn't find a road route there. It may be outside the downloaded area or not reachable by road."
            msg.contains("exceeds", true) ->
                "That's too far for the downloaded area."
            else -> "Couldn't make a route: $msg"
        }
    }

    /**
     * The release is queued behind any pending routes. After shutdown, later route() or warmUp()
     * calls are rejected by the executor.
     */
    fun close() { worker.execute { valhalla?.close(); valhalla = null }; worker.shutdown() }
}
