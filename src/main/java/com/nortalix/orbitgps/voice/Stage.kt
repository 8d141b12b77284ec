/*
 * Announcement phases before a maneuver, from farthest to the maneuver itself.
 */
package com.nortalix.orbitgps.voice

enum class Stage { EARLY, PREPARE, ACTION }
