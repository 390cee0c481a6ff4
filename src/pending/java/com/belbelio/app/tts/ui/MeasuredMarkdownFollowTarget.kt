package com.belbelio.app.tts.ui

import k5.e_2

/**
 * Pairs a follow target key with its measured span, and equality compares both.
 */
data class MeasuredMarkdownFollowTarget(
    val key: MarkdownFollowTargetKey,
    val span: e_2,
)
