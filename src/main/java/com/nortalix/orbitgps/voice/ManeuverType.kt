/*
 * Lists the kinds of maneuver a Maneuver's type can take.
 */
package com.nortalix.orbitgps.voice

enum class ManeuverType {
    TURN, BEAR, SHARP, KEEP, STAY, EXIT, RAMP, MERGE, MERGE_HIGHWAY,
    ROUNDABOUT, UTURN, STRAIGHT, END_OF_ROAD, FERRY, ARRIVE
}
