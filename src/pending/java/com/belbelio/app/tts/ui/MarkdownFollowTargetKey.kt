package com.belbelio.app.tts.ui

import k5.h_2

/**
 * Equality needs both the block index and the sentence range to match.
 */
data class MarkdownFollowTargetKey(
    val blockIndex: Int,
    val sentenceRange: h_2,
)
