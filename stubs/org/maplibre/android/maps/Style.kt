// Stand-in for MapLibre Android's Style (see MapLibre.kt): it only keeps what it was built from.
package org.maplibre.android.maps

class Style private constructor() {
    class Builder {
        var json: String? = null; private set
        var uri: String? = null; private set
        fun fromJson(json: String) = apply { this.json = json }
        fun fromUri(uri: String) = apply { this.uri = uri }
    }
}
