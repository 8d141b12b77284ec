// Stand-in for MapLibre Android (org.maplibre.android): its native renderer cannot load on this
// host and a renderer is not rebuilt here. Only the members that the app calls, drawing nothing.
package org.maplibre.android

import android.content.Context

class MapLibre private constructor() {
    companion object {
        private val instance = MapLibre()
        @JvmStatic fun getInstance(ctx: Context): MapLibre = instance
    }
}
