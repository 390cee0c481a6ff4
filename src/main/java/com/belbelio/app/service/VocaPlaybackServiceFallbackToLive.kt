package com.belbelio.app.service

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

/**
 * Waits [waitMs]; if the [generation] is still current, marks the render race as
 * lost and falls back to live speech.
 */
internal suspend fun VocaPlaybackService.fallBackAfterWait(
    waitMs: Long,
    generation: Long,
    raceLost: Ref.BooleanRef,
) {
    delay(waitMs)
    if (generation != speechGeneration) return
    // Set first so that a later render result is discarded.
    raceLost.element = true
    fallBackToLive(generation)
}
