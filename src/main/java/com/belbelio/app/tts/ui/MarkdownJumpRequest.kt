/*
 * Asks for a jump to a sentence index, with an optional anchor that defaults to null.
 */
package com.belbelio.app.tts.ui

import com.belbelio.app.tts.data.prefs.ReaderFollowAnchor

data class MarkdownJumpRequest(
    val id: Int,
    val sentenceIndex: Int,
    val anchor: ReaderFollowAnchor? = null,
)
