package com.nortalix.orbitgps.nav

import com.nortalix.orbitgps.voice.GuidanceTracker
import com.nortalix.orbitgps.voice.ManeuverType
import com.nortalix.orbitgps.voice.PromptEngine
import com.nortalix.orbitgps.voice.Side

/**
 * Core navigation controller for one route. Owns tracking + voice + reroutes.
 * Feed GPS fixes via [update]; it emits spoken guidance through [speak], and
 * asks for a reroute by invoking [onOffRoute] (caller does the routing call
 * then calls [replaceRoute]).
 */
class Navigator(
    route: Route,
    private val speak: (List<String>) -> Unit,
    private val onOffRoute: (Pt, Double) -> Unit,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    var route: Route = route; private set
    private var tracker = RouteTracker(route)
    private val guidance = GuidanceTracker { speak(it) }
    private var generation = 0           // increments on reroute => fresh per-prompt ids
    private var rerouteAt = 0L           // debounce
    private var startedSpeaking = false
    var arrived = false; private set

    /** Replace the route after an external reroute. Resets all per-maneuver state. */
    fun replaceRoute(newRoute: Route) {
        route = newRoute
        tracker = RouteTracker(newRoute)
        generation++                  // new prompt ids
        speak(listOf("route_recalculated"))
    }

    var lastProgress: RouteTracker.Progress? = null; private set

    fun update(p: Pt, heading: Double, speedMs: Double, accuracy: Double): RouteTracker.Progress? {
        // Once arrived, the tracker is not updated again and the last progress is returned
        // unchanged.
        if (arrived) return lastProgress
        val prog = tracker.update(p, heading, speedMs, accuracy)
        lastProgress = prog
        val kmh = speedMs * 3.6

        // The intro is spoken once per Navigator. replaceRoute does not clear this flag, so it is
        // not repeated after a reroute.
        if (!startedSpeaking) {
            startedSpeaking = true
            // Starting more than 60 m from the route says "drive to route" instead of "route
            // start".
            val intro = if (prog.offset > 60) "drive_to_route" else "route_start"
            speak(listOf(intro))
        }

        if (prog.arrived) {
            arrived = true
            val arrive = route.announced.lastOrNull()?.maneuver
            val side = arrive?.takeIf { it.type == ManeuverType.ARRIVE }?.side
            speak(listOf(when (side) { Side.LEFT -> "dest_on_left"; Side.RIGHT -> "dest_on_right"; null -> "arrived" }))
            return prog
        }

        if (prog.offRoute) {
            val now = clock()
            // At most one reroute request per 8 s while off route. Between requests, fixes are
            // returned without guidance.
            if (now - rerouteAt > 8000) {
                rerouteAt = now
                speak(listOf("recalculating"))
                onOffRoute(p, heading)
            }
            return prog
        }

        val idx = prog.nextIndex
        // A negative index means there is no upcoming step to announce.
        if (idx < 0) return prog
        val step = route.announced[idx]
        val maneuver = step.maneuver ?: return prog
        // No guidance for the final arrival (not a waypoint) once it is within action distance.
        val isFinalArrival = maneuver.type == ManeuverType.ARRIVE && !maneuver.waypoint
        // Inside the action distance plus 20 m of the final arrival, the stage prompts stop. The
        // arrival message itself comes from the prog.arrived branch.
        if (isFinalArrival && prog.distanceToNext <= PromptEngine.stageDistances(kmh).action + 20) return prog
        // Distance from this maneuver to the step after it. Null at route end.
        val nextStep = route.announced.getOrNull(idx + 1)
        val afterDistance = nextStep?.let { it.distanceFromStart - step.distanceFromStart }
        // Id per maneuver, distinct across reroutes.
        val id = generation * 10_000 + idx
        guidance.update(id, maneuver, prog.distanceToNext, kmh, nextStep?.maneuver, afterDistance)
        return prog
    }
}
