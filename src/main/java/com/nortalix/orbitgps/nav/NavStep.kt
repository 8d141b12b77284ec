package com.nortalix.orbitgps.nav

import com.nortalix.orbitgps.voice.Maneuver

/** A parsed maneuver along the route. */
data class NavStep(
    val maneuver: Maneuver?,
    val instruction: String,     // human text
    val streetName: String,
    val pointIndex: Int,         // index into route points
    val distanceFromStart: Double,
    val icon: TurnIcon,
)
