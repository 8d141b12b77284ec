/*
 * Maps navigation turn icons to drawable resources and decides when a step's icon should be drawn
 * mirrored. Because the when has no else branch, each new TurnIcon constant needs its own drawable
 * here before the code compiles. Leftward maneuvers reuse the right-hand artwork and are mirrored
 * instead.
 */
package com.nortalix.orbitgps

import com.nortalix.orbitgps.nav.NavStep
import com.nortalix.orbitgps.nav.TurnIcon
import com.nortalix.orbitgps.voice.Side

/** Nav turn icons as drawable resources. */
object TurnIcons {
    fun drawable(icon: TurnIcon): Int = when (icon) {
        TurnIcon.STRAIGHT -> R.drawable.turn_straight
        // A plain turn always uses the right-turn artwork; left turns get it through mirrored.
        TurnIcon.TURN -> R.drawable.turn_right
        TurnIcon.SLIGHT -> R.drawable.turn_slight
        TurnIcon.SHARP -> R.drawable.turn_sharp
        TurnIcon.UTURN -> R.drawable.turn_uturn
        TurnIcon.FORK -> R.drawable.turn_fork
        TurnIcon.ROUNDABOUT -> R.drawable.turn_roundabout
        TurnIcon.MERGE -> R.drawable.turn_merge
        TurnIcon.EXIT -> R.drawable.turn_exit
        TurnIcon.ARRIVE -> R.drawable.turn_arrive
        TurnIcon.FERRY -> R.drawable.turn_ferry
    }

    /** The icons are right-hand; mirror leftward maneuvers (except
     *  u-turns, arrival and ferry). */
    fun mirrored(step: NavStep): Boolean =
        step.maneuver?.side == Side.LEFT &&
            step.icon != TurnIcon.UTURN &&
            step.icon != TurnIcon.ARRIVE &&
            step.icon != TurnIcon.FERRY
}
