/*
 * Turns the time from an opener utterance's start to the next utterance's start into a live gap
 * sample, or into the reason it cannot. liveGapOutcomeOf checks its inputs in a fixed order and
 * returns the first refusal that applies, so when several fail only the earliest is reported. If
 * all pass, it subtracts the handover time and keeps the opener's speech and pause units with the
 * remaining milliseconds. liveGapSampleOf runs the same checks but drops the reason.
 * liveCalibrationHandoverMs returns 220 whatever seam it is given.
 */
@file:JvmName("LiveGapSampleKt")

package com.belbelio.app.service

// Handover time subtracted from a live gap; currently fixed regardless of the measured seam.
fun liveCalibrationHandoverMs(measuredCompletionSeamMs: Long?): Long = 220L

fun liveGapOutcomeOf(
    gapOpener: Pair<String, Int>?,
    openerCompleted: Boolean,
    startingUtterance: Pair<String, Int>,
    openerStartedAtMs: Long,
    openerSpeechUnits: Int,
    openerPauseUnits: Int,
    openerHadSilentTail: Boolean,
    startedAtMs: Long,
    handoverMs: Long,
    engineFlushedSinceOpener: Boolean,
    renderFinishedDuringGap: Boolean,
    speedUnchanged: Boolean,
    voiceUnchanged: Boolean,
): LiveGapOutcome {
    // A null opener, a start time of 0 or less, or zero speech units all refuse as NO_OPENER.
    if (gapOpener == null || openerStartedAtMs <= 0L || openerSpeechUnits <= 0) {
        return LiveGapOutcome.Refused(LiveGapRefusal.NO_OPENER)
    }
    if (!openerCompleted) return LiveGapOutcome.Refused(LiveGapRefusal.OPENER_NEVER_COMPLETED)
    // The first pair component must match exactly, and the second must be the opener's plus one.
    if (startingUtterance.first != gapOpener.first) {
        return LiveGapOutcome.Refused(LiveGapRefusal.DIFFERENT_DOCUMENT)
    }
    // Only the sentence directly after the opener measures its gap.
    if (startingUtterance.second != gapOpener.second + 1) {
        return LiveGapOutcome.Refused(LiveGapRefusal.NOT_THE_NEXT_SENTENCE)
    }
    if (engineFlushedSinceOpener) {
        return LiveGapOutcome.Refused(LiveGapRefusal.ENGINE_FLUSHED)
    }
    if (renderFinishedDuringGap) {
        return LiveGapOutcome.Refused(LiveGapRefusal.RENDER_FINISHED_IN_GAP)
    }
    if (!speedUnchanged) return LiveGapOutcome.Refused(LiveGapRefusal.SPEED_CHANGED)
    if (!voiceUnchanged) return LiveGapOutcome.Refused(LiveGapRefusal.VOICE_CHANGED)
    if (openerHadSilentTail) return LiveGapOutcome.Refused(LiveGapRefusal.OPENER_HAD_SILENT_TAIL)

    // The sample is the gap left after subtracting the handover time.
    val afterHandoverMs = startedAtMs - openerStartedAtMs - handoverMs
    // With the opener at 1000 ms, this start at 1500 ms and 220 ms handover, the sample is 280 ms;
    // at 1200 ms the result is -20 and is refused.
    if (afterHandoverMs <= 0L) {
        return LiveGapOutcome.Refused(LiveGapRefusal.NOTHING_LEFT_AFTER_HANDOVER)
    }
    return LiveGapOutcome.Measured(
        LiveGapSample(
            speechUnits = openerSpeechUnits,
            pauseUnits = openerPauseUnits,
            elapsedMs = afterHandoverMs,
        ),
    )
}

/**
 * Returns null for every refusal, so callers that need the reason must use liveGapOutcomeOf.
 */
fun liveGapSampleOf(
    gapOpener: Pair<String, Int>?,
    openerCompleted: Boolean,
    startingUtterance: Pair<String, Int>,
    openerStartedAtMs: Long,
    openerSpeechUnits: Int,
    openerPauseUnits: Int,
    openerHadSilentTail: Boolean,
    startedAtMs: Long,
    handoverMs: Long,
    engineFlushedSinceOpener: Boolean,
    renderFinishedDuringGap: Boolean,
    speedUnchanged: Boolean,
    voiceUnchanged: Boolean,
): LiveGapSample? =
    (liveGapOutcomeOf(
        gapOpener, openerCompleted, startingUtterance, openerStartedAtMs, openerSpeechUnits,
        openerPauseUnits, openerHadSilentTail, startedAtMs, handoverMs,
        engineFlushedSinceOpener, renderFinishedDuringGap, speedUnchanged, voiceUnchanged,
    ) as? LiveGapOutcome.Measured)?.sample
