// Stand-in for MapLibre Android's LatLng (see MapLibre.kt).
package org.maplibre.android.geometry

data class LatLng(val latitude: Double, val longitude: Double)
