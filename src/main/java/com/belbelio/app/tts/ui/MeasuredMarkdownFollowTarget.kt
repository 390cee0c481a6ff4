/*
 * Pairs a follow-target key with its measured vertical span.
 */
package com.belbelio.app.tts.ui

data class MeasuredMarkdownFollowTarget(
    val key: MarkdownFollowTargetKey,
    val span: ClosedFloatingPointRange<Float>,
)
