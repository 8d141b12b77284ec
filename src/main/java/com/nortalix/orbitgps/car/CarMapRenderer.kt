package com.nortalix.orbitgps.car

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.car.app.CarContext
import androidx.car.app.SurfaceCallback
import androidx.car.app.SurfaceContainer

import com.nortalix.orbitgps.MainActivity
import com.nortalix.orbitgps.NavCore
import com.nortalix.orbitgps.OfflineMaps
import com.nortalix.orbitgps.Settings
import com.nortalix.orbitgps.Sun
import com.nortalix.orbitgps.nav.Pt

import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.Style
import org.maplibre.android.snapshotter.MapSnapshotter

import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.tan

/**
 * Draws the map surface of the navigation app onto a Car App Library [SurfaceContainer].
 *
 * The map is rendered with MapLibre's headless [MapSnapshotter], and the navigation overlay
 * (route line, destination pin and the position arrow) is drawn on top of the snapshot.
 *
 * The camera is bearing-up and follows the car, with the car pushed into the lower part of
 * the visible area so the road ahead has room.
 *
 * A frame is requested on every fix ([onFix]), on NavCore state changes and when the
 * visible area changes. Requests made while a snapshot is in flight are coalesced into one
 * frame drawn after it finishes.
 */
class CarMapRenderer(private val car: CarContext) : SurfaceCallback, NavCore.Listener {

    private val main = Handler(Looper.getMainLooper())

    /**
     * Density scale relative to 160 dpi: 320 dpi gives 2.0, and with no surface yet it is 1.0.
     * Overlay sizes below are in dp and multiplied by it.
     */
    private val ratio: Float
        get() = (container?.dpi ?: 160) / 160f

    private val routeCasing = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = Color.parseColor("#0D47A1")
        strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    private val routeLine = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = Color.parseColor("#2F8CFF")
        strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    private val destFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#E53935") }
    private val white = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val arrowFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#2FD0FF") }
    private val arrowEdge = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = Color.parseColor("#0C1430"); strokeJoin = Paint.Join.ROUND
    }

    private var container: SurfaceContainer? = null
    private var visible: Rect? = null
    private var snapshotter: MapSnapshotter? = null
    private var snapshotterKey = ""
    private var zoom = 16.0
    private var busy = false
    private var pending = false

    init {
        MapLibre.getInstance(car)
    }

    // ---- SurfaceCallback ---------------------------------------------------------------
    override fun onSurfaceAvailable(surfaceContainer: SurfaceContainer) {
        container = surfaceContainer
        // Dropping the snapshotter makes the next draw build one sized to the new surface.
        snapshotter = null // force re-sizing
        requestDraw()
    }

    override fun onVisibleAreaChanged(visibleArea: Rect) {
        visible = visibleArea
        requestDraw()
    }

    override fun onStableAreaChanged(stableArea: Rect) {
        // The stable area is only a fallback until the first visible area arrives, and never
        // overwrites it.
        if (visible == null) visible = stableArea
        requestDraw()
    }

    override fun onSurfaceDestroyed(surfaceContainer: SurfaceContainer) {
        container = null
        // A cancelled snapshot never calls back, so it no longer counts as in flight.
        snapshotter?.cancel(); snapshotter = null; busy = false
    }

    // ---- NavCore -----------------------------------------------------------------------
    override fun onFix(raw: Location, shown: Location) = requestDraw()
    override fun onStateChanged() = requestDraw()

    /** Render one frame on the main thread; coalesces while a frame is in flight. */
    fun requestDraw() {
        // While a snapshot is in flight, any number of requests collapse into one pending flag,
        // which is replayed once after the snapshot succeeds.
        if (busy) { pending = true; return }
        main.post { draw() }
    }

    // ---- Rendering ---------------------------------------------------------------------
    companion object {
        /** The theme setting; AUTO is night in the host's [darkMode] or after sunset at the last fix. */
        fun night(darkMode: Boolean): Boolean = when (NavCore.settings.theme) {
            Settings.Theme.DAY -> false
            Settings.Theme.NIGHT -> true
            Settings.Theme.AUTO ->
                darkMode || Sun.isNight(NavCore.lastFix?.latitude ?: MainActivity.START.latitude,
                    NavCore.lastFix?.longitude ?: MainActivity.START.longitude)
        }

        /** The offline style when the map file is installed, else the online one. */
        fun styleBuilder(car: Context, night: Boolean): Style.Builder =
            if (OfflineMaps.hasOfflineMap(car))
                Style.Builder().fromJson(OfflineMaps.styleJson(car, night, NavCore.settings.mapStyle))
            else
                Style.Builder().fromUri(if (night) "https://tiles.openfreemap.org/styles/dark"
                    else "https://tiles.openfreemap.org/styles/liberty")
    }

    private fun draw() {
        val c = container ?: return
        c.surface ?: return
        if (c.width <= 0 || c.height <= 0) return

        val fix = NavCore.lastShown
        val me = fix?.let { Pt(it.latitude, it.longitude) }
            ?: Pt(MainActivity.START.latitude, MainActivity.START.longitude)
        val bearing = fix?.bearing?.toDouble() ?: 0.0

        // Dynamic zoom by speed.
        val target = zoomFor((fix?.speed ?: 0f) * 3.6f)
        // Eases 30% of the way toward the target each frame, so zoom changes smoothly: going from
        // 16.5 toward 14.3, the first frame gives 15.84.
        zoom += (target - zoom) * 0.3

        val area = visible ?: Rect(0, 0, c.width, c.height)
        // Where, on screen, the car sits: horizontally centred, low in the visible area.
        val targetX = area.exactCenterX()
        // The car sits 70% of the way down the visible area, leaving the upper part for the road
        // ahead.
        val targetY = area.top + area.height() * 0.7

        val proj = Projection(zoom, bearing, ratio.toDouble(), c.width, c.height)
        // Snapshot centre: the map must be centred so the car lands on (targetX, targetY).
        val center = proj.centerFor(me, targetX - c.width / 2.0, targetY - c.height / 2.0)

        val night = night(car.isDarkMode)
        // The snapshotter is rebuilt only when surface size, day/night, offline availability or
        // effective style changes. Otherwise only its camera is moved.
        val key = "${c.width}x${c.height}:$night:${OfflineMaps.hasOfflineMap(car)}:${OfflineMaps.effectiveStyle(car, NavCore.settings.mapStyle)}"
        val camera = CameraPosition.Builder()
            .target(LatLng(center.lat, center.lon))
            .zoom(zoom).bearing(bearing).tilt(0.0).build()

        var snap = snapshotter
        if (snap == null || key != snapshotterKey) {
            // The old snapshotter is cancelled before it is replaced, so it cannot deliver a stale
            // frame.
            snap?.cancel()
            // MapSnapshotter dimensions are in density-independent pixels; the pixel
            // ratio scales them back up to the physical surface size.
            val opts = MapSnapshotter.Options(
                (c.width / ratio).toInt(), (c.height / ratio).toInt())
                .withPixelRatio(ratio)
                .withStyleBuilder(styleBuilder(car, night))
                .withCameraPosition(camera)
                .withLogo(false)
            snap = MapSnapshotter(car, opts)
            snapshotter = snap
            snapshotterKey = key
        } else {
            snap.setCameraPosition(camera)
        }

        // Set before start. Both the success and the error callback clear it.
        busy = true
        snap.start({ s ->
            busy = false
            paint(s.bitmap, proj, center, me, night)
            if (pending) { pending = false; requestDraw() }
        }, { err ->
            busy = false
            Log.w("OrbitCar", "map snapshot failed: $err")
            // On failure the overlay is still drawn, over the plain background colour.
            paint(null, proj, center, me, night)
        })
    }

    private fun paint(map: Bitmap?, proj: Projection, center: Pt, me: Pt, night: Boolean) {
        val c = container ?: return
        val surface = c.surface ?: return
        // Both a null canvas (through !!) and an exception from lockCanvas skip this frame without
        // posting.
        val canvas: Canvas = try { surface.lockCanvas(null)!! } catch (e: Exception) { return }
        try {
            // The background shows wherever no map bitmap is drawn.
            canvas.drawColor(Color.parseColor(if (night) "#1A2230" else "#EBE8E3"))
            if (map != null) {
                // Scaled to the full surface, because the dp sizes were truncated and the bitmap
                // can be a pixel or so smaller.
                canvas.drawBitmap(map, null, Rect(0, 0, c.width, c.height), null)
            }
            val r = ratio
            NavCore.currentRoute?.let { route ->
                val path = Path()
                var first = true
                for (p in route.points) {
                    val (sx, sy) = proj.toScreen(p, center)
                    if (first) { path.moveTo(sx, sy); first = false } else path.lineTo(sx, sy)
                }
                // The casing is drawn first and 4 dp wider, leaving a 2 dp dark border on each
                // side of the line.
                routeCasing.strokeWidth = 11f * r; routeLine.strokeWidth = 7f * r
                canvas.drawPath(path, routeCasing)
                canvas.drawPath(path, routeLine)
            }
            NavCore.destination?.let { d ->
                val (sx, sy) = proj.toScreen(d, center)
                // The white disc is 3 dp larger than the red one, so it shows as a ring.
                canvas.drawCircle(sx, sy, 10f * r, white)
                canvas.drawCircle(sx, sy, 7f * r, destFill)
            }
            // Position arrow at the car's location.
            val (ax, ay) = proj.toScreen(me, center)
            val s = 14f * r
            // The tip is s above the car, the rear corners 0.8·s below, and the notch 0.35·s
            // below.
            val arrow = Path().apply {
                moveTo(ax, ay - s); lineTo(ax + s * 0.75f, ay + s * 0.8f)
                lineTo(ax, ay + s * 0.35f); lineTo(ax - s * 0.75f, ay + s * 0.8f); close()
            }
            arrowEdge.strokeWidth = 3f * r
            canvas.drawPath(arrow, arrowFill); canvas.drawPath(arrow, arrowEdge)
        } finally {
            // Posting in finally keeps the surface from staying locked if drawing throws.
            surface.unlockCanvasAndPost(canvas)
        }
    }

    private fun zoomFor(kmh: Float) = when {
        kmh < 30 -> 16.5; kmh < 60 -> 15.8; kmh < 90 -> 15.0; else -> 14.3
    }

    /** Minimal Web-Mercator projection onto the surface's pixels, rotated to bearing-up. */
    class Projection(zoom: Double, private val bearingDeg: Double, ratio: Double, val w: Int, val h: Int) {
        /**
         * World width in pixels: at zoom 16 and ratio 1, 512·65536 = 33,554,432.
         */
        private val world = 2.0.pow(zoom) * 512.0 * ratio

        private fun wx(p: Pt) = (p.lon + 180.0) / 360.0 * world
        private fun wy(p: Pt): Double {
            val rad = Math.toRadians(p.lat)
            // Mercator y grows southward, with the equator at world/2 and north at the top.
            return (1 - ln(tan(rad / 2 + PI / 4)) / PI) / 2 * world
        }

        /** Screen (px) of [p] given the snapshot is centred on [center]. */
        fun toScreen(p: Pt, center: Pt): Pair<Float, Float> {
            var dx = wx(p) - wx(center)
            var dy = wy(p) - wy(center)
            // Rotate by -bearing so the heading points up.
            val b = Math.toRadians(bearingDeg)
            // Rotating by −bearing turns the direction of travel to screen-up. At bearing 90, a
            // point east of centre moves above it.
            val rx = dx * cos(-b) - dy * sin(-b)
            val ry = dx * sin(-b) + dy * cos(-b)
            return (w / 2.0 + rx).toFloat() to (h / 2.0 + ry).toFloat()
        }

        /**
         * Snapshot centre such that screen offset (ox, oy) from the canvas centre corresponds to
         * the car at [car]. Inverse of [toScreen].
         */
        fun centerFor(car: Pt, ox: Double, oy: Double): Pt {
            // Undo the rotation applied in toScreen.
            val b = Math.toRadians(bearingDeg)
            // Rotates by +bearing, the inverse of toScreen, to turn the screen offset back into
            // world pixels.
            val dx = ox * cos(b) - oy * sin(b)
            val dy = ox * sin(b) + oy * cos(b)
            val cx = wx(car) - dx
            val cy = wy(car) - dy
            val lon = cx / world * 360.0 - 180.0
            val n = PI - 2.0 * PI * cy / world
            // atan(sinh(n)) is the inverse of the Mercator y formula in wy.
            val lat = Math.toDegrees(atan(0.5 * (exp(n) - exp(-n))))
            return Pt(lat, lon)
        }
    }
}
