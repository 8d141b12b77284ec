/*
 * Holds one Boolean flag per lane in valid.
 */
package com.nortalix.orbitgps.voice

data class Lanes(val valid: List<Boolean>)
