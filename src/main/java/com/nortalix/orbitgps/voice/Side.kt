/*
 * Which side of the road a maneuver or destination is on.
 */
package com.nortalix.orbitgps.voice

enum class Side { LEFT, RIGHT }
