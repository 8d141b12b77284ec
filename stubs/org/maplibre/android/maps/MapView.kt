// Stand-in for MapLibre Android's MapView (see MapLibre.kt): an empty view whose map keeps the
// style and camera that it is given.
package org.maplibre.android.maps

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class MapView(ctx: Context, attrs: AttributeSet?) : FrameLayout(ctx, attrs) {
    private val map = MapLibreMap()
    fun getMapAsync(callback: OnMapReadyCallback) = callback.onMapReady(map)
}

fun interface OnMapReadyCallback { fun onMapReady(map: MapLibreMap) }
