/*
 * Forwards all five arguments unchanged to projectedPdfSentenceForPage and returns its result,
 * which loadDocumentAudio uses as the starting sentence index for playback.
 */
package com.belbelio.app.app.ui

import com.belbelio.app.domain.importing.FootnoteHandling
import com.belbelio.app.tts.domain.model.TextRange

internal suspend fun MainViewModel.projectTargetSentence(
    pages: List<String>,
    pageNumber: Int,
    footnoteHandling: FootnoteHandling,
    continuousText: String,
    ranges: List<TextRange>
): Int {
    return projectedPdfSentenceForPage(
        pages,
        pageNumber,
        footnoteHandling,
        continuousText,
        ranges
    )
}
