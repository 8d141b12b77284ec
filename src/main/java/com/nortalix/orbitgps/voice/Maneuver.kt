/*
 * Describes one maneuver: its type plus optional details, defaulting to null or false.
 */
package com.nortalix.orbitgps.voice

data class Maneuver(
    val type: ManeuverType,
    val side: Side? = null,
    val turnCount: Int? = null,
    val exitNumber: Int? = null,
    val lanes: Lanes? = null,
    val staysOnHighway: Boolean = false,
    val waypoint: Boolean = false
)
