// Stand-in for MapLibre Android's MapSnapshotter (see MapLibre.kt): a snapshot is a blank bitmap
// of the asked size times the pixel ratio, delivered on the main looper.
package org.maplibre.android.snapshotter

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.maps.Style

/**
 * Options fix size, pixel ratio, style and camera; start posts a blank snapshot to the main
 * looper, which cancel suppresses by replacing the token.
 */
class MapSnapshotter(ctx: Context, val options: Options) {
    var cameraPosition: CameraPosition? = options.camera; private set
    private val main = Handler(Looper.getMainLooper())
    private var token = Any()

    class Options(val width: Int, val height: Int) {
        var pixelRatio = 1f; private set
        var style: Style.Builder? = null; private set
        var camera: CameraPosition? = null; private set
        var logo = true; private set
        fun withPixelRatio(r: Float) = apply { pixelRatio = r }
        fun withStyleBuilder(b: Style.Builder) = apply { style = b }
        fun withCameraPosition(c: CameraPosition) = apply { camera = c }
        fun withLogo(on: Boolean) = apply { logo = on }
    }

    class MapSnapshot(val bitmap: Bitmap)

    fun interface SnapshotReadyCallback { fun onSnapshotReady(snapshot: MapSnapshot) }
    fun interface ErrorHandler { fun onError(error: String) }

    fun setCameraPosition(c: CameraPosition) { cameraPosition = c }

    /**
     * The error handler is never called here, so no failure is ever reported.
     */
    fun start(callback: SnapshotReadyCallback, errorHandler: ErrorHandler? = null) {
        val mine = token
        main.post {
            if (mine !== token) return@post
            // Width 100 at pixel ratio 2.0 gives 200; a result of zero becomes 1.
            val w = (options.width * options.pixelRatio).toInt().coerceAtLeast(1)
            val h = (options.height * options.pixelRatio).toInt().coerceAtLeast(1)
            callback.onSnapshotReady(MapSnapshot(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)))
        }
    }

    /** A cancelled snapshot is never delivered. */
    fun cancel() { token = Any() }
}
