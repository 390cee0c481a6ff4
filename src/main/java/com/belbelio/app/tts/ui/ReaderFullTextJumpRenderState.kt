/*
 * Carries a jump request ID together with its follow anchor and jump anchor for rendering a
 * full-text jump.
 */
package com.belbelio.app.tts.ui

import com.belbelio.app.tts.data.prefs.ReaderFollowAnchor

data class ReaderFullTextJumpRenderState(
    val requestId: Int,
    val followAnchor: ReaderFollowAnchor,
    val jumpAnchor: ReaderFollowAnchor
)
