package com.belbelio.app.service

internal suspend fun VocaPlaybackService.recordRenderTiming(
    renderVoiceKey: String,
    timing: RenderedTiming,
    internalSilenceMs: Long,
    spoken: String,
    speed: Float,
) {
    // Set before the voice check, so mismatched renders still mark the gap render as finished.
    renderFinishedDuringGap = true
    // A render made for another voice than the probed one must not teach
    // the calibrator: drop the measurement.
    if (renderVoiceKey != probedVoiceKey) return
    // Removes internal silence to get speech-only time, e.g. 2000 ms total with 300 ms silence
    // gives 1700 ms.
    val speechMs = timing.speechMs - internalSilenceMs
    val pauseUnits = EstimatedWordTiming.pauseUnitsOf(spoken)
    // A large silence on a pause-free phrase is not speech rate; such
    // measurements are rejected.
    val rateUsable =
        pauseUnits > 0 ||
            internalSilenceMs <= 150L
    // Zero or negative speech time would give no usable rate.
    if (speechMs > 0 && rateUsable) {
        val spokenUnits = EstimatedWordTiming.weightedSpeechLengthOf(spoken)
        val observedRate = paceCalibrator.observe(spokenUnits, speechMs, speed)
        persistMeasuredSpeechRate(observedRate)
    }
    // Store the measured pause unit for the probed voice once the
    // calibrator accepts the pause sample.
    if (paceCalibrator.observePauses(pauseUnits, internalSilenceMs, speed)) {
        // Copied to a local so the null check holds for the call below.
        val voice = probedVoiceKey
        val measuredUnitMs = paceCalibrator.pauseUnitMsAt1x
        if (voice != null && measuredUnitMs != null) {
            themePreferences.setMeasuredPauseUnitMs(voice, measuredUnitMs)
        }
    }
}
