/*
 * Checks when spoken guidance fires and which clip keys it is built from. GuidanceTracker receives
 * maneuver index, maneuver, distance and speed, and speaks each stage (early, prepare, now) at
 * most once per maneuver. PromptEngine turns a stage into clip keys, and its shared warningScale
 * stretches the stage distances. VoicePlayer.words turns keys into text, so the kilometre wording
 * can be checked.
 */
package com.nortalix.orbitgps.voice

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class GuidanceRulesTest {
    private val said = mutableListOf<List<String>>()
    /**
     * Each prompt the tracker speaks is recorded as its list of clip keys.
     */
    private val g = GuidanceTracker { said += it }
    private val right = Maneuver(ManeuverType.TURN, Side.RIGHT)
    private val left = Maneuver(ManeuverType.TURN, Side.LEFT)

    /**
     * warningScale is shared state, so it is reset after every test to keep a stretched scale from
     * leaking into others.
     */
    @After fun scale() { PromptEngine.warningScale = 1.0 }

    @Test
    fun eachStageIsSpokenOnce() {
        // At speed 36.0, 800 m stays silent, 290 m gives early, 90 m gives prepare and 20 m gives
        // now; 280, 95 and 10 m repeat a stage already spoken and stay silent.
        for (d in listOf(800.0, 290.0, 280.0, 90.0, 95.0, 20.0, 10.0)) g.update(0, right, d, 36.0)
        assertEquals(listOf(listOf("in_300_m", "turn_right"), listOf("in_100_m", "turn_right"),
            listOf("now", "turn_right")), said)
    }

    @Test
    fun earlyIsSkippedWhenTheManeuverStartsNearPrepare() {
        // The first report at 240 m says nothing, and only prepare is spoken at 90 m.
        g.update(0, right, 240.0, 36.0)
        g.update(0, right, 90.0, 36.0)
        assertEquals(listOf(listOf("in_100_m", "turn_right")), said)
    }

    @Test
    fun aCloseNextManeuverIsChainedAndNotAnnouncedAgain() {
        // A next maneuver 100 m after this one is joined to the now prompt with then; its own
        // prepare at 95 m is then skipped, but its now prompt is still spoken.
        g.update(0, right, 20.0, 36.0, left, 100.0)
        g.update(1, left, 95.0, 36.0)
        g.update(1, left, 20.0, 36.0)
        assertEquals(listOf(listOf("now", "turn_right", "then", "turn_left"), listOf("now", "turn_left")), said)
    }

    @Test
    fun laneHintsReplaceTheManeuverAtPrepareOnly() {
        // Only the rightmost of three lanes is marked, so the prepare prompt names the right lane.
        val lanes = right.copy(lanes = Lanes(listOf(false, false, true)))
        assertEquals(listOf("in_300_m", "turn_right"), PromptEngine.build(Stage.EARLY, lanes, 300.0, 50.0))
        assertEquals(listOf("in_100_m", "use_right_lane", "to_turn_right"), PromptEngine.build(Stage.PREPARE, lanes, 100.0, 50.0))
        // Two marked lanes that are not side by side give no lane clip.
        assertEquals(null, PromptEngine.laneClip(Lanes(listOf(false, true, false, true))))
        assertEquals("use_middle_lanes", PromptEngine.laneClip(Lanes(listOf(false, true, true, false))))
    }

    @Test
    fun earlyWarningsStretchEarlyAndPrepareOnly() {
        PromptEngine.warningScale = 1.3
        // With scale 1.3 at speed 36.0, early goes from 300 to 390 m and prepare from 100 to 130
        // m, while now stays at 25 m.
        assertEquals(StageDistances(390.0, 130.0, 25.0), PromptEngine.stageDistances(36.0))
        g.update(0, right, 800.0, 36.0)
        // 340 m is inside the stretched 390 m early distance, so early is spoken, still with the
        // in_300_m clip.
        g.update(0, right, 340.0, 36.0)
        assertEquals(listOf(listOf("in_300_m", "turn_right")), said)
    }

    @Test
    fun oneKilometreIsSpokenSingularAndOtherDistancesPlural() {
        val say = { keys: List<String> -> keys.joinToString(" ") { VoicePlayer.words(it) } }
        val fork = Maneuver(ManeuverType.KEEP, Side.RIGHT)
        assertEquals("in 1 kilometre fork right", say(PromptEngine.build(Stage.EARLY, fork, 1000.0, 80.0)))
        // A remaining 1900 m is spoken as continue for 1 kilometre.
        assertEquals("continue for 1 kilometre", say(listOf(PromptEngine.continueClip(1900.0)!!)))
        // 1400 m is said as 1.5 kilometres, 2100 m as 2 kilometres and 500 m as 500 metres.
        assertEquals("in 1.5 kilometres in 2 kilometres in 500 metres",
            say(listOf(1400.0, 2100.0, 500.0).map { PromptEngine.distanceClip(it) }))
    }
}
