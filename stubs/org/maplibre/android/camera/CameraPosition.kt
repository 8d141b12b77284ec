// Stand-in for MapLibre Android's CameraPosition (see MapLibre.kt).
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng

/**
 * Camera value holder; the builder stores each value as given and build() passes all four on.
 */
class CameraPosition(val target: LatLng?, val zoom: Double, val bearing: Double, val tilt: Double) {
    class Builder {
        private var target: LatLng? = null
        private var zoom = 0.0
        private var bearing = 0.0
        private var tilt = 0.0
        fun target(t: LatLng) = apply { target = t }
        fun zoom(z: Double) = apply { zoom = z }
        fun bearing(b: Double) = apply { bearing = b }
        fun tilt(t: Double) = apply { tilt = t }
        fun build() = CameraPosition(target, zoom, bearing, tilt)
    }
}
