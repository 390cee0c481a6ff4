/*
 * Handles the speech engine's start callback once a sentence becomes audible. Callbacks from an
 * older speech generation or another sentence are dropped. It judges the gap since the previous
 * sentence started, using baseline fields that the previous call stored. It then logs pace state
 * with a measured and an estimated opener duration, and feeds any measured sample to the
 * calibrator. Last, it replaces the baseline with this sentence's values, so the gap must be
 * computed before that step.
 */
package com.belbelio.app.service

import com.belbelio.app.diagnostics.VocaDiagnostics
import com.belbelio.app.playback.SpeechPace

/**
 * `onStart`: the sentence is audibly speaking. Compute the gap outcome (observe/refuse), log the
 * pace state, feed a measured sample to the calibrator, reset the per-sentence baseline, and publish.
 */
internal suspend fun VocaPlaybackService.ttsOnStart(cursor: Triple<String, Int, Long>, audioStartCallbackAt: Long) {
    if (cursor.third != speechGeneration) return
    if (!state.isCurrentSentence(cursor.first, cursor.second)) return
    audibleSentenceCursor = cursor.first to cursor.second
    markSentenceAudible()
    val gap =
        liveGapOutcomeOf(
            speakingGapCursor,
            openerCompleted,
            cursor.first to cursor.second,
            speakingStartedAt,
            speakingChars,
            speakingPauseUnits,
            speakingHadSilentTail,
            audioStartCallbackAt,
            liveCalibrationHandoverMs(measuredSeamMs),
            engineFlushedSinceOpener,
            renderFinishedDuringGap,
            speakingSpeed == state.speed,
            speakingVoiceKey == probedVoiceKey,
        )
    // These flags are cleared only after liveGapOutcomeOf has read them, so each one affects
    // exactly one gap.
    openerCompleted = false
    engineFlushedSinceOpener = false
    // The seam is copied before it is cleared, so the log still shows it and the next sentence
    // starts without one.
    val seam = measuredSeamMs
    measuredSeamMs = null
    val sample = (gap as? LiveGapOutcome.Measured)?.sample
    // Estimated duration of the previous opener from the calibrated pace model.
    val openerEstMs =
        if (speakingChars > 0) {
            // Example: msPerUnitAt1x 60, 20 chars and 2 pause units at 100 ms each give 1400; at
            // speed 2, if clampSpeed keeps 2, this is 700 plus spendableOnsetMs(160).
            val perChar =
                paceCalibrator.msPerUnitAt1x *
                    speakingChars + speakingPauseUnits * paceCalibrator.spendablePauseUnitMsAt1x()
            ((perChar / SpeechPace.clampSpeed(speakingSpeed)).toLong()) +
                paceCalibrator.spendableOnsetMs(160L)
        } else {
            -1L
        }
    VocaDiagnostics.log(
        "start",
        "sentence" to VocaDiagnostics.num(cursor.second),
        "lane" to VocaDiagnostics.tag(if (usingRenderedLane) "rendered" else "live"),
        "seam" to VocaDiagnostics.num(seam ?: -1L),
        "gap" to
            VocaDiagnostics.tag(
                (gap as? LiveGapOutcome.Refused)?.reason?.name
                    ?: "MEASURED"
            ),
        "rate" to VocaDiagnostics.num(paceCalibrator.msPerUnitAt1x),
        "measured" to VocaDiagnostics.flag(paceCalibrator.isSpeechRateMeasured),
        "onset" to VocaDiagnostics.num(paceCalibrator.onsetMs ?: -1.0),
        "onsetN" to VocaDiagnostics.num(paceCalibrator.onsetSampleCount),
        "shapeN" to VocaDiagnostics.num(paceCalibrator.shapeSampleCount),
        "shapeWhy" to VocaDiagnostics.tag(paceCalibrator.shapeRefusal),
        "rateSrc" to VocaDiagnostics.tag(paceCalibrator.speechRateSource),
        "pauseSrc" to VocaDiagnostics.tag(paceCalibrator.pauseRateSource),
        "pauseRate" to VocaDiagnostics.num(paceCalibrator.pauseUnitMsAt1x ?: -1.0),
        "openerPause" to VocaDiagnostics.num(speakingPauseUnits),
        "openerUnits" to VocaDiagnostics.num(speakingPauseUnits + speakingChars),
        // Measured opener duration, minus a non-negative recorded seam; -1 without a baseline.
        "openerMs" to
            VocaDiagnostics.num(
                if (speakingStartedAt > 0) {
                    // Example: started at 1000, audio at 2500 and seam 300 give 1200; a negative
                    // seam subtracts nothing.
                    audioStartCallbackAt - speakingStartedAt - (seam ?: 0L).coerceAtLeast(0L)
                } else {
                    -1L
                }
            ),
        "openerEstMs" to VocaDiagnostics.num(openerEstMs),
    )
    // Only a Measured outcome carries a sample, so a refused gap leaves the calibrator and
    // persisted rates unchanged.
    if (sample != null) {
        val liveAdopted =
            paceCalibrator.observeLiveGap(
                sample.speechUnits,
                sample.pauseUnits,
                sample.elapsedMs,
                state.speed,
            )
        persistMeasuredSpeechRate(liveAdopted)
        persistMeasuredOnset()
        persistFittedPauseRate()
    }
    renderFinishedDuringGap = false
    // This sentence becomes the baseline for the next gap.
    speakingStartedAt = audioStartCallbackAt
    // These fields are overwritten only after the gap above has been computed from the previous
    // sentence's values.
    speakingChars = EstimatedWordTiming.weightedSpeechLengthOf(currentSpokenSentence)
    speakingPauseUnits = EstimatedWordTiming.pauseUnitsOf(currentSpokenSentence)
    speakingSpeed = state.speed
    speakingGapCursor = cursor.first to cursor.second
    speakingHadSilentTail = needsSilentTail(currentSpokenSentence)
    speakingVoiceKey = probedVoiceKey
    // A held estimated word highlight starts from this audible start.
    pendingEstimate?.let {
        // Cleared before the highlight starts, so a held estimate is used once.
        pendingEstimate = null
        startEstimatedWordHighlight(it.first, it.second, cursor.third, audioStartCallbackAt)
    }
    publishTts()
}
