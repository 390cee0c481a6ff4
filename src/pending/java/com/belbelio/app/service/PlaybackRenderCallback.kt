package com.belbelio.app.service

import kotlin.jvm.internal.r_2

import p5.t0_2

/**
 * Render callback that hands the render result to [VocaPlaybackService.renderPthFor]
 * together with the values captured when the render was started.
 */
internal class PlaybackRenderCallback(
    private val owner: VocaPlaybackService,
    private val target: t0_2,
    private val canonicalText: r_2,
    private val renderStart: Long,
    private val pth: SpeechProjection,
    private val effectiveVoiceKey: String,
) : (RenderResult?) -> Unit {

    override fun invoke(renderResult: RenderResult?) {
        // Passes the values fixed at construction, so a late render result is paired with its own
        // start time and voice key.
        owner.renderPthFor(
            target, canonicalText, renderStart,
            pth, effectiveVoiceKey, renderResult,
        )
    }
}
