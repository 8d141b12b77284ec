package com.nortalix.orbitgps.voice

/** EARLY/PREPARE/ACTION trigger boundaries (metres) for a given speed. */
data class StageDistances(
    val early: Double,
    val prepare: Double,
    val action: Double,
)
