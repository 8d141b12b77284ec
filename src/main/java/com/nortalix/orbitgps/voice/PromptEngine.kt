/*
 * Turns a maneuver, its distance, the current speed and an optional following maneuver into an
 * ordered list of voice clip names. Speed bands set the stage boundaries through stageDistances
 * and the gap limit for chaining through thenThreshold. build opens with "now" or the nearest
 * distance phrase, then adds either a lane hint with a purpose tail or the maneuver clips, and may
 * append "then" plus the next maneuver.
 */
package com.nortalix.orbitgps.voice

object PromptEngine {
    /**
     * Runtime multiplier for the EARLY and PREPARE warning distances only. Does not
     * scale [DISTANCE_CLIPS] (the spoken "in 500m" phrase).
     */
    @Volatile
    var warningScale: Double = 1.0

    /** Effective stage boundaries for [speedKmh], with [warningScale] applied to early/prepare. */
    fun stageDistances(speedKmh: Double): StageDistances {
        val base = baseDistances(speedKmh)
        // Example: at 70 km/h with warningScale 1.5 this gives early 1500, prepare 600, and action
        // stays 80.
        return base.copy(
            early = base.early * warningScale,
            prepare = base.prepare * warningScale,
        )
    }

    /**
     * Each band is half-open at its upper bound, so exactly 60.0 km/h uses the 1000/400/80 band.
     */
    private fun baseDistances(speedKmh: Double): StageDistances = when {
        speedKmh < 40.0 -> StageDistances(early = 300.0, prepare = 100.0, action = 25.0)
        speedKmh < 60.0 -> StageDistances(early = 500.0, prepare = 200.0, action = 40.0)
        speedKmh < 90.0 -> StageDistances(early = 1000.0, prepare = 400.0, action = 80.0)
        else -> StageDistances(early = 2000.0, prepare = 800.0, action = 200.0)
    }

    /**
     * Longest to shortest; distanceClip depends on this order to break ties toward the longer
     * phrase.
     */
    private val DISTANCE_CLIPS: List<Pair<Int, String>> = listOf(
        3000 to "in_3_km",
        2000 to "in_2_km",
        1500 to "in_1_5_km",
        1000 to "in_1_km",
        800 to "in_800_m",
        600 to "in_600_m",
        500 to "in_500_m",
        400 to "in_400_m",
        300 to "in_300_m",
        200 to "in_200_m",
        150 to "in_150_m",
        100 to "in_100_m",
        50 to "in_50_m",
    )

    /**
     * Descending, so continueClip's first match is the largest count not above the distance.
     */
    private val CONTINUE_CLIPS: List<Int> = listOf(
        100, 50, 30, 20, 15, 10, 5, 2, 1,
    )

    fun distanceClip(metres: Double): String {
        // minBy keeps the first of equal candidates, so 1250 m yields "in_1_5_km"; above 3000 m
        // clamps to "in_3_km", below 50 m to "in_50_m".
        val nearest = DISTANCE_CLIPS.minBy { kotlin.math.abs(it.first - metres) }
        return nearest.second
    }

    fun continueClip(metres: Double): String? {
        val km = metres / 1000.0
        // Example: 7300 m is 7.3 km, first value not above it is 5, giving "continue_for_5_km";
        // under 1000 m nothing matches and the result is null.
        val rounded = CONTINUE_CLIPS.firstOrNull { it <= km }
        if (rounded != null) {
            return "continue_for_${rounded}_km"
        }
        return null
    }

    /**
     * Largest gap in metres at which build chains the next maneuver with "then".
     */
    fun thenThreshold(speedKmh: Double): Double = when {
        speedKmh < 60.0 -> 150.0
        speedKmh < 90.0 -> 250.0
        else -> 400.0
    }

    fun actionClips(m: Maneuver): List<String> {
        // A missing side is voiced as right, except for EXIT and ARRIVE, which check m.side
        // themselves.
        val side = m.side?.name?.lowercase() ?: "right"
        return when (m.type) {
            ManeuverType.TURN -> {
                val turnCount = m.turnCount
                when {
                    // turnCount outside 0 to 4 falls back to the plain turn clip.
                    turnCount == null || turnCount == 0 -> listOf("turn_$side")
                    turnCount == 1 -> listOf("next_$side")
                    turnCount in 2..4 -> listOf("take_${turnCount}_$side")
                    else -> listOf("turn_$side")
                }
            }
            ManeuverType.BEAR -> listOf("bear_$side")
            ManeuverType.SHARP -> listOf("sharp_$side")
            ManeuverType.KEEP -> {
                if (m.staysOnHighway) {
                    listOf("keep_$side", "to_stay_on_highway")
                } else {
                    listOf("fork_$side")
                }
            }
            ManeuverType.STAY -> listOf("stay_$side")
            ManeuverType.EXIT -> listOf(if (m.side != null) "exit_$side" else "take_exit")
            ManeuverType.RAMP -> listOf("ramp_$side")
            ManeuverType.MERGE -> listOf("merge_$side")
            ManeuverType.MERGE_HIGHWAY -> listOf("merge_highway")
            ManeuverType.ROUNDABOUT -> {
                val n = m.exitNumber
                // Only exits 1 to 5 have a clip; any other or missing number announces entering
                // the roundabout.
                if (n != null && n in 1..5) {
                    listOf("roundabout_exit_$n")
                } else {
                    listOf("enter_roundabout")
                }
            }
            ManeuverType.UTURN -> listOf("u_turn")
            ManeuverType.STRAIGHT -> listOf("straight_through")
            ManeuverType.END_OF_ROAD -> listOf("end_of_road_$side")
            ManeuverType.FERRY -> listOf("board_ferry")
            ManeuverType.ARRIVE -> {
                val clip = when (m.side) {
                    null -> "dest_ahead"
                    Side.LEFT -> "dest_ahead_left"
                    Side.RIGHT -> "dest_ahead_right"
                }
                listOf(clip)
            }
        }
    }

    /** A lane hint only when some but not all lanes are valid and the valid ones form one contiguous run. */
    fun laneClip(lanes: Lanes?): String? {
        if (lanes == null) return null
        val valid = lanes.valid
        if (valid.isEmpty()) return null
        if (valid.all { it }) return null
        if (!valid.any { it }) return null
        // Example: [false, true, true] gives first 1, last 2, a run of 2 at the right edge, so
        // "use_right_2_lanes"; [true, false, true] fails the contiguity check below.
        val n = valid.size
        val first = valid.indexOfFirst { it }
        val last = valid.indexOfLast { it }
        val runLength = last - first + 1
        val inRun = valid.subList(first, last + 1)
        if (!inRun.all { it }) return null
        if (last == n - 1 && runLength == 1) return "use_right_lane"
        if (last == n - 1 && runLength == 2) return "use_right_2_lanes"
        if (first == 0 && runLength == 1) return "use_left_lane"
        if (first == 0 && runLength == 2) return "use_left_2_lanes"
        // An edge run longer than two lanes matches no rule here and gets no hint.
        if (first > 0 && last < n - 1) {
            return if (runLength == 1) "use_middle_lane" else "use_middle_lanes"
        }
        return null
    }

    /**
     * Purpose phrase spoken after a lane hint; build uses the hint only when this is non-null.
     */
    private fun laneTail(m: Maneuver): List<String>? {
        val side = m.side?.name?.lowercase()
        when (m.type) {
            ManeuverType.TURN, ManeuverType.END_OF_ROAD -> {
                val turnCount = m.turnCount ?: 0
                val directional = side != null
                // Missing turnCount counts as 0; numbered turns and sideless turns get no tail.
                if (directional && turnCount <= 1) {
                    return listOf("to_turn_$side")
                }
                return null
            }
            ManeuverType.KEEP, ManeuverType.STAY -> {
                if (m.staysOnHighway) {
                    return listOf("to_stay_on_highway")
                }
                return null
            }
            ManeuverType.EXIT -> {
                return listOf("to_take_exit")
            }
            else -> return null
        }
    }

    fun build(
        stage: Stage,
        m: Maneuver,
        distance: Double,
        speedKmh: Double,
        next: Maneuver? = null,
        gapToNext: Double? = null,
    ): List<String> {
        val clips = mutableListOf<String>()

        if (stage == Stage.ACTION) {
            if (m.type != ManeuverType.ARRIVE) {
                clips.add("now")
            }
        } else {
            clips.add(distanceClip(distance))
        }

        // Arrival at ACTION ends the prompt with no lane hint or chaining; at earlier stages it
        // falls through to the dest_ahead clips.
        if (m.type == ManeuverType.ARRIVE && stage == Stage.ACTION) {
            val arriveClip = if (m.waypoint) {
                "stop_reached"
            } else {
                when (m.side) {
                    null -> "arriving"
                    Side.LEFT -> "dest_on_left"
                    Side.RIGHT -> "dest_on_right"
                }
            }
            clips.add(arriveClip)
            return clips
        }

        val laneHint = laneClip(m.lanes)
        val tail = laneTail(m)
        // The lane hint and tail replace the maneuver clips; at EARLY only from 90 km/h.
        if (laneHint != null && tail != null && (
            stage == Stage.PREPARE ||
                (stage == Stage.EARLY && speedKmh >= 90.0)
            )
        ) {
            clips.add(laneHint)
            clips.addAll(tail)
        } else {
            clips.addAll(actionClips(m))
        }

        // Example: PREPARE at 50 km/h with a 120 m gap (limit 150), TURN left then BEAR right
        // gives [distance clip, "turn_left", "then", "bear_right"].
        if (stage != Stage.EARLY && next != null && gapToNext != null && gapToNext <= thenThreshold(speedKmh)) {
            if (next.type != ManeuverType.ARRIVE) {
                clips.add("then")
                clips.addAll(actionClips(next))
                return clips
            }
        }

        // A following arrival is chained only at ACTION, under the same gap limit.
        if (stage == Stage.ACTION && next != null && next.type == ManeuverType.ARRIVE && gapToNext != null && gapToNext <= thenThreshold(speedKmh)) {
            clips.add("then")
            clips.addAll(actionClips(next))
        }

        return clips
    }
}
