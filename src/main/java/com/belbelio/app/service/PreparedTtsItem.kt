/*
 * Pairs a playback item with its text ranges and footnote handling, which defaults to after the
 * sentence.
 */
package com.belbelio.app.service

import com.belbelio.app.domain.importing.FootnoteHandling
import com.belbelio.app.playback.PlaybackItem
import com.belbelio.app.tts.domain.model.TextRange

internal data class PreparedTtsItem(
    val item: PlaybackItem,
    val ranges: List<TextRange>,
    val footnoteHandling: FootnoteHandling = FootnoteHandling.AFTER_SENTENCE,
)
