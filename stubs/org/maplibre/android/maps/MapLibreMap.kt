// Stand-in for MapLibre Android's MapLibreMap (see MapLibre.kt).
package org.maplibre.android.maps

import org.maplibre.android.camera.CameraPosition

class MapLibreMap {
    var cameraPosition: CameraPosition? = null
    var styleBuilder: Style.Builder? = null; private set
    fun setStyle(builder: Style.Builder) { styleBuilder = builder }
}
