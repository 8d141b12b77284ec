/*
 * Decides on each position update which voice prompt to play for the current maneuver: early,
 * prepare or action, built by PromptEngine from speed-based distance thresholds. Callers invoke
 * update repeatedly; a new maneuver id clears the set of played stages and records the starting
 * distance. A phrase containing "then" marks id plus one, so that maneuver's early and prepare
 * prompts are skipped.
 */
package com.nortalix.orbitgps.voice

class GuidanceTracker(private val speak: (List<String>) -> Unit) {
    private val spoken = mutableSetOf<Stage>()
    private var currentId: Int = -1
    /**
     * Remaining distance at the first update for the current id, so EARLY can be dropped when the
     * maneuver began near the prepare window.
     */
    private var distanceAtStart: Double = 0.0
    private var preAnnouncedId: Int? = null

    fun update(
        maneuverId: Int,
        m: Maneuver,
        distance: Double,
        speedKmh: Double,
        next: Maneuver? = null,
        gapToNext: Double? = null
    ) {
        if (maneuverId != currentId) {
            currentId = maneuverId
            spoken.clear()
            distanceAtStart = distance

            // A maneuver already announced as "then ..." skips its early/prepare clips.
            if (preAnnouncedId != null && preAnnouncedId == maneuverId) {
                spoken += Stage.EARLY
                spoken += Stage.PREPARE
            }
            preAnnouncedId = null

            // Continuation reassurance only when advancing to a later maneuver (maneuverId > 0).
            if (maneuverId > 0) {
                val continueClip = PromptEngine.continueClip(distance)
                // Reassurance plays only with over 1.5 times the early distance left, e.g. early
                // 400 needs more than 600.
                if (continueClip != null &&
                    distance > PromptEngine.stageDistances(speedKmh).early * 1.5
                ) {
                    speak(listOf(continueClip))
                }
            }
        }

        val thresholds = PromptEngine.stageDistances(speedKmh)
        // Smallest threshold is tested first, so the nearest matching stage wins; beyond early no
        // prompt is due.
        val stage = when {
            distance <= thresholds.action  -> Stage.ACTION
            distance <= thresholds.prepare -> Stage.PREPARE
            distance <= thresholds.early   -> Stage.EARLY
            else                           -> null
        }

        if (stage != null && stage !in spoken) {
            // Skip EARLY when the maneuver started, or now is, too close to the prepare window.
            if (stage == Stage.EARLY &&
                (distanceAtStart <= thresholds.prepare + 150.0 || distance <= thresholds.prepare + 150.0)) return
            spoken += stage
            // Earlier stages count as played, so a later stage never sounds before an earlier one.
            if (stage == Stage.PREPARE) spoken += Stage.EARLY
            if (stage == Stage.ACTION) {
                spoken += Stage.EARLY
                spoken += Stage.PREPARE
            }

            val phrase = PromptEngine.build(stage, m, distance, speedKmh, next, gapToNext)
            // This looks for a list element exactly equal to "then".
            if ("then" in phrase) {
                preAnnouncedId = maneuverId + 1
            }
            speak(phrase)
        }
    }
}
