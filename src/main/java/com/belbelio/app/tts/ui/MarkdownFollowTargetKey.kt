/*
 * Data-class key whose equality compares both block index and sentence range.
 */
package com.belbelio.app.tts.ui


data class MarkdownFollowTargetKey(
    val blockIndex: Int,
    val sentenceRange: IntRange,
)
