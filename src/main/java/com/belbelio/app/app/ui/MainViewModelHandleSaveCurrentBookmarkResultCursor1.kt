/*
 * Computes the PDF bookmark cursor from the loaded pages, current text, sentence ranges and
 * footnote setting. When no published ranges exist, the ranges are re-derived by parsing the text.
 */
package com.belbelio.app.app.ui

import com.belbelio.app.tts.domain.model.TextRange
import com.belbelio.app.tts.domain.util.SentenceParser

internal suspend fun MainViewModel.handleSaveCurrentBookmarkCursor(
    currentText: String,
    publishedRanges: List<TextRange>?,
    snapshot: BookmarkSourceSnapshot
): PdfBookmarkCursor = (pdfBookmarkCursor(
    documentRepository.pages.value,
    currentText,
    publishedRanges ?: SentenceParser.parse(currentText),
    snapshot.sentenceIndex,
    userPreferences.getFootnoteHandling()
))
