package com.belbelio.app.service

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

/**
 * Record the decode result. Cancels the pending fallback and, unless the fallback
 * already won the race, hands the result on for the [generation].
 */
internal fun VocaPlaybackService.speakRenderedSentenceResult(
    fallback: Job?,
    raceLost: Ref.BooleanRef,
    result: RenderResult,
    generation: Long,
    projection: SpeechProjection,
    voiceKeyAtRequest: String,
) {
    // Stop the pending fallback timer before checking the race.
    fallback?.cancel()
    // If raceLost is set, live speech already took over, so the rendered result is dropped.
    if (raceLost.element) return
    handleRenderResult(result, generation, projection, voiceKeyAtRequest)
}
