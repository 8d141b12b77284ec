/*
 * Builds a navigation route from an OSRM route response by joining the decoded step polylines into
 * one vertex list and summing distances along it. fromOsrmJson fills the points and the cumulative
 * array first, then calls parseStep for each step. parseStep turns the step's maneuver into a
 * NavStep with an icon and an optional spoken Maneuver, and reads lane flags through lanesAt.
 * turnCount is only reached when COUNT_TURNS is true; it reuses the same cumulative array, so each
 * step's vertex index must point into the joined point list.
 */
package com.nortalix.orbitgps.nav

import com.nortalix.orbitgps.voice.Lanes
import com.nortalix.orbitgps.voice.Maneuver
import com.nortalix.orbitgps.voice.ManeuverType
import com.nortalix.orbitgps.voice.Side
import org.json.JSONArray
import org.json.JSONObject

/** Whether turn ordinals are counted. */
const val COUNT_TURNS = false

/**
 * points and cumulative are parallel: cumulative[i] is the summed Geo.distance from points[0] to
 * points[i], and each step's start index points into both.
 */
class Route(val points: List<Pt>, val cumulative: DoubleArray,
            val steps: List<NavStep>, val durationSec: Double) {
    /**
     * Throws on an empty route, because last() needs at least one cumulative entry.
     */
    val length get() = cumulative.last()
    /**
     * Computed once at construction, so it keeps only the steps that carry a spoken Maneuver.
     */
    val announced = steps.filter { it.maneuver != null }

    companion object {
        fun fromOsrmJson(json: String): Route {
            val route = JSONObject(json).getJSONArray("routes").getJSONObject(0)
            val pts = mutableListOf<Pt>()
            val starts = mutableListOf<Int>() // per-step vertex start
            val stepObjs = mutableListOf<JSONObject>()
            val onLastLeg = mutableListOf<Boolean>() // whether the step lies on the last leg
            val legs = route.getJSONArray("legs")
            for (li in 0 until legs.length()) {
                val ls = legs.getJSONObject(li).getJSONArray("steps")
                for (i in 0 until ls.length()) {
                    val st = ls.getJSONObject(i)
                    val decoded = Polyline.decode(st.optString("geometry", ""), 6)
                    // A step starts on the last vertex already stored, because its shared first
                    // vertex is usually dropped below. For example, after a first step of 10
                    // points, the second step starts at index 9.
                    starts.add(if (pts.isEmpty()) 0 else pts.size - 1)
                    stepObjs.add(st)
                    onLastLeg.add(li == legs.length() - 1)
                    // steps share a vertex — don't double-count it
                    val seg = if (pts.isNotEmpty() && decoded.isNotEmpty()
                        && Geo.distance(pts.last(), decoded.first()) < 0.5
                    ) decoded.drop(1) else decoded
                    // The 0.5 threshold only merges vertices that lie practically on top of each
                    // other; farther gaps keep both points.
                    pts.addAll(seg)
                }
            }
            if (pts.size < 2) {
                val whole = route.getString("geometry")
                pts.addAll(Polyline.decode(whole, 6))
            }
            val cum = DoubleArray(pts.size)
            // cum[0] stays 0 and each entry adds one segment, so the array never decreases.
            for (i in 1 until pts.size) cum[i] = cum[i - 1] + Geo.distance(pts[i - 1], pts[i])
            // Each step also receives the previous step's JSON and start index, which turnCount
            // needs to place earlier junctions.
            val steps = stepObjs.mapIndexed { i, jo ->
                val step = parseStep(jo, stepObjs.getOrNull(i - 1), starts.getOrNull(i - 1),
                    starts[i].coerceAtMost(pts.size - 1), cum)
                // an arrival before the last leg is an intermediate stop
                if (!onLastLeg[i] && step.maneuver?.type == ManeuverType.ARRIVE)
                    // Marking the arrival as a waypoint lets a stop between legs be told apart
                    // from the final destination.
                    step.copy(maneuver = step.maneuver!!.copy(waypoint = true))
                else step
            }
            // A missing duration becomes 0.0.
            return Route(pts, cum, steps, route.optDouble("duration", 0.0))
        }

        private fun parseStep(step: JSONObject, prev: JSONObject?, prevStart: Int?,
                              startIdx: Int, cum: DoubleArray): NavStep {
            val man = step.getJSONObject("maneuver")
            val type = man.getString("type")
            val mod = man.optString("modifier", "")
            val name = step.optString("name", "")
            val firstInter = step.optJSONArray("intersections")?.optJSONObject(0)
            // Matching by substring lets "slight right", "sharp right" and "right" all map to
            // RIGHT.
            val side = when {
                mod.contains("right") -> Side.RIGHT
                mod.contains("left") -> Side.LEFT
                else -> null
            }
            val lanes = lanesAt(firstInter)
            val mode = step.optString("mode", "driving")
            var icon = TurnIcon.STRAIGHT
            var m: Maneuver? = null
            // The first matching branch wins, so order matters. A ferry outranks every type except
            // arrive, and "end of road" with no side falls through, so a modifier of "straight"
            // gives no maneuver. depart and exit-roundabout steps keep the STRAIGHT icon with no
            // maneuver.
            when {
                mode == "ferry" && type != "arrive" -> {
                    icon = TurnIcon.FERRY; m = Maneuver(ManeuverType.FERRY)
                }
                type == "depart" -> {}
                type == "arrive" -> { icon = TurnIcon.ARRIVE; m = Maneuver(ManeuverType.ARRIVE, side) }
                (type == "roundabout" || type == "rotary" || type == "roundabout turn") -> {
                    icon = TurnIcon.ROUNDABOUT
                    // An exit of 0 or a missing exit becomes a null exitNumber.
                    val n = man.optInt("exit", 0).takeIf { it > 0 }
                    m = Maneuver(ManeuverType.ROUNDABOUT, side, exitNumber = n)
                }
                type == "exit roundabout" || type == "exit rotary" -> {}
                type == "fork" -> { icon = TurnIcon.FORK; m = Maneuver(ManeuverType.KEEP, side, lanes = lanes) }
                type == "off ramp" -> { icon = TurnIcon.EXIT; m = Maneuver(ManeuverType.EXIT, side, lanes = lanes) }
                type == "on ramp" -> { icon = TurnIcon.SLIGHT
                    // A slight or straight on ramp, or one with no side, becomes a highway merge
                    // without lanes; a sharper ramp keeps its lanes.
                    m = if (mod.contains("slight") || mod == "straight" || side == null) Maneuver(ManeuverType.MERGE_HIGHWAY, side)
                        else Maneuver(ManeuverType.RAMP, side, lanes = lanes) }
                type == "merge" -> { icon = TurnIcon.MERGE
                    m = Maneuver(if (side != null) ManeuverType.MERGE else ManeuverType.MERGE_HIGHWAY, side) }
                type == "end of road" && side != null -> { icon = TurnIcon.TURN
                    m = Maneuver(ManeuverType.END_OF_ROAD, side, lanes = lanes) }
                mod == "uturn" -> { icon = TurnIcon.UTURN; m = Maneuver(ManeuverType.UTURN) }
                mod == "straight" || mod.isEmpty() -> {}
                (type == "continue" || type == "new name") && mod.startsWith("slight") -> {
                    icon = TurnIcon.FORK; m = Maneuver(ManeuverType.STAY, side, lanes = lanes)
                }
                mod.startsWith("slight") -> { icon = TurnIcon.SLIGHT; m = Maneuver(ManeuverType.BEAR, side, lanes = lanes) }
                mod.startsWith("sharp") -> { icon = TurnIcon.SHARP; m = Maneuver(ManeuverType.SHARP, side, lanes = lanes) }
                // Plain modifiers such as "right" or "left" end up here.
                side != null -> { icon = TurnIcon.TURN
                    m = Maneuver(ManeuverType.TURN, side,
                        if (COUNT_TURNS) turnCount(prev, prevStart, side, cum, startIdx) else null, lanes = lanes) }
            }
            val instruction = man.optString("instruction", "")
            val at = cum[startIdx.coerceIn(0, cum.size - 1)]
            return NavStep(m, instruction, name, startIdx, at, icon)
        }

        private fun lanesAt(inters: JSONObject?): Lanes? {
            val arr = inters?.optJSONArray("lanes") ?: return null
            // A lane without a "valid" flag counts as not valid.
            val flags = (0 until arr.length()).map { arr.getJSONObject(it).optBoolean("valid", false) }
            // A single lane gives no lane guidance.
            return if (flags.size >= 2) Lanes(flags) else null
        }

        /** Counts the junctions of the previous step, 5–150 m before the turn, that
         *  offered another exit on [side]; returns the resulting ordinal (2..4) or null. */
        private fun turnCount(prev: JSONObject?, prevStart: Int?, side: Side,
                              cum: DoubleArray, turnIdx: Int): Int? {
            // Any missing input disables the ordinal.
            prev ?: return null
            val inters = prev.optJSONArray("intersections") ?: return null
            val startIdx = prevStart ?: return null
            val turnDist = cum[turnIdx.coerceIn(0, cum.size - 1)]
            val stepPts = Polyline.decode(prev.optString("geometry", ""), 6)
            var turns = 0
            for (i in 1 until inters.length()) {   // skip the step's own start
                val inter = inters.getJSONObject(i)
                // location is [lng, lat]
                val loc = inter.optJSONArray("location") ?: continue
                val at = Pt(loc.getDouble(1), loc.getDouble(0))
                // This brute-force nearest vertex maps the junction onto the step polyline, and
                // its index is offset by startIdx into the shared cum array.
                val nearIdx = stepPts.indices.minByOrNull { Geo.distance(stepPts[it], at) } ?: continue
                val interDist = cum[(startIdx + nearIdx).coerceAtMost(cum.size - 1)]
                // only junctions shortly before the turn
                val spacing = turnDist - interDist
                // For example, with the turn at 1200 a junction at 1100 (spacing 100) is counted,
                // while one at 1196 (spacing 4) is skipped.
                if (spacing <= 5.0 || spacing > 150.0) continue
                val bearings = inter.optJSONArray("bearings") ?: continue
                val entry = inter.optInt("in", -1)
                val exit = inter.optInt("out", -1)
                if (entry < 0 || exit < 0) continue
                // other branches are measured relative to the taken exit
                val base = bearings.getInt(exit).toDouble()
                for (j in 0 until bearings.length()) {
                    if (j == entry || j == exit) continue
                    val rel = Geo.normalize(bearings.getInt(j) - base)
                    // Positive relative angles count for RIGHT and negative ones for LEFT, within
                    // 30 to 150 degrees either way.
                    val match = if (side == Side.RIGHT) rel in 30.0..150.0 else rel in -150.0..-30.0
                    // At most one match counts per junction.
                    if (match) {
                        turns++
                        break
                    }
                }
            }
            // For example, two earlier matching junctions give ordinal 3; none, or more than
            // three, gives null.
            return if (turns in 1..3) turns + 1 else null
        }
    }
}
