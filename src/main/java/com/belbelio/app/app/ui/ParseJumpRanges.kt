/*
 * Returns the sentence ranges that SentenceParser.parse finds in continuousText; no view model
 * state is touched.
 */
package com.belbelio.app.app.ui

import com.belbelio.app.tts.domain.model.TextRange
import com.belbelio.app.tts.domain.util.SentenceParser

internal suspend fun MainViewModel.parseJumpRanges(continuousText: String): List<TextRange> {
    return SentenceParser.parse(continuousText)
}
