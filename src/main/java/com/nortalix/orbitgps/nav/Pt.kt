package com.nortalix.orbitgps.nav

/** A point on the map in degrees, latitude first. */
data class Pt(val lat: Double, val lon: Double)
