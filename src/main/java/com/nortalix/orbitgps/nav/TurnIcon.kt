package com.nortalix.orbitgps.nav

/** Which turn arrow to draw. */
enum class TurnIcon {
    /**
     * Inserting or reordering constants shifts the ordinal of every later one.
     */
    STRAIGHT, TURN, SLIGHT, SHARP, UTURN, FORK, ROUNDABOUT, MERGE, EXIT, ARRIVE, FERRY
}
