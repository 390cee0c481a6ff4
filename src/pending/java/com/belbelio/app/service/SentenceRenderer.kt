package com.belbelio.app.service

/** Internal silence inside a clip, excluding silences touching its start or end. */
internal fun internalSilenceMs(analysis: WavSpeechAnalysis.Analysis): Long =
    analysis.silences.filter { it.startMs > 0L && it.endMs < analysis.totalMs }.sumOf { it.durationMs }

/** Whether this result is evidence of a fresh render attempt. */
internal fun RenderResult.isFreshAttemptEvidence(): Boolean = when (this) {
    is RenderResult.Rendered -> sentence.renderMs > 0L
    is RenderResult.Failed -> fresh
    is RenderResult.Refused -> false
}

/**
 * Decides how a returned render outcome is routed: an unrendered outcome
 * after an external stop is requeued when a retry is wanted and dropped
 * otherwise; everything else is delivered.
 */
internal fun renderDisposition(
    externallyStopped: Boolean,
    rendered: Boolean,
    retryWanted: Boolean,
): RenderDisposition =
    if (!externallyStopped || rendered) RenderDisposition.DELIVER
    else if (retryWanted) RenderDisposition.REQUEUE
    else RenderDisposition.DROP
