/*
 * Maps between PDF pages and sentence indexes in the playback text by measuring how much of that
 * text a prefix of pages reproduces. Only the leading run of non-blank pages is used.
 * pdfBookmarkCursor binary-searches for the page holding the current sentence. It then uses
 * projectedPdfSentenceForPage to turn the global sentence index into one local to that page.
 */
package com.belbelio.app.app.ui

import com.belbelio.app.domain.importing.FootnoteHandling
import com.belbelio.app.domain.importing.PdfTextNormalizer
import com.belbelio.app.domain.importing.pdfPagesForFootnoteProjection
import com.belbelio.app.domain.importing.projectPdfPlaybackText
import com.belbelio.app.tts.domain.model.PdfProcessingStatus
import com.belbelio.app.tts.domain.model.TextRange

/**
 * Counts the pages before the first blank one, e.g. ["a","b","","c"] gives 2; with no blank page
 * it returns the full size.
 */
internal fun contiguousReadablePageCount(pages: List<String>): Int =
    pages.indexOfFirst(String::isBlank).takeIf { it >= 0 } ?: pages.size

internal fun loadedPdfText(pages: List<String>): String =
    PdfTextNormalizer.normalize(
        pages.take(contiguousReadablePageCount(pages)).joinToString(separator = "\n")
    )

internal fun pdfBookmarkCursor(
    pages: List<String>,
    continuousText: String,
    sentenceRanges: List<TextRange>,
    currentSentenceIndex: Int,
    handling: FootnoteHandling
): PdfBookmarkCursor {
    val readablePages = pages.take(contiguousReadablePageCount(pages))
    // With no readable page or no sentences, the cursor falls back to page 1, sentence 0.
    if (readablePages.isEmpty() || sentenceRanges.isEmpty()) return PdfBookmarkCursor(1, 0)
    // An index past the end is clamped to the last sentence, and that sentence's start offset is
    // clamped into the text.
    val boundedSentence = currentSentenceIndex.coerceAtMost(sentenceRanges.lastIndex)
    val characterOffset = sentenceRanges[boundedSentence].start.coerceIn(0, continuousText.length)
    var low = 1
    var high = readablePages.size
    var bestPage = readablePages.size
    // Finds the smallest page whose projected prefix matches more characters than the sentence
    // offset; e.g. with 3 pages, offset 120 and shared prefixes of 50, 130 and 200, page 2 is
    // chosen. The last page is always accepted.
    while (low <= high) {
        val page = low + (high - low) / 2
        val prefixLength = projectPdfPlaybackText(
            scopedText = pdfPagesForFootnoteProjection(readablePages.take(page)),
            handling = handling
        ).commonPrefixWith(continuousText).length
        if (characterOffset < prefixLength || page == readablePages.size) {
            bestPage = page
            high = page - 1
        } else {
            low = page + 1
        }
    }
    val pageSentence = projectedPdfSentenceForPage(
        pages = readablePages,
        pageNumber = bestPage,
        handling = handling,
        projectedText = continuousText,
        sentenceRanges = sentenceRanges
    )
    // Subtracting the page's first global sentence gives the local index; coercion keeps it
    // non-negative.
    return PdfBookmarkCursor(bestPage, (boundedSentence - pageSentence).coerceAtLeast(0))
}

/**
 * True only for these four loading and processing statuses.
 */
internal fun pdfJumpRequiresCompletion(status: PdfProcessingStatus): Boolean =
    status in setOf(
        PdfProcessingStatus.LOADING_DOCUMENT,
        PdfProcessingStatus.EXTRACTING_TEXT,
        PdfProcessingStatus.PROCESSING_TEXT,
        PdfProcessingStatus.LOADING_REMAINING_CONTENT
    )

internal fun pdfSentenceForPage(
    pages: List<String>,
    pageNumber: Int,
    continuousText: String,
    sentenceRanges: List<TextRange>
): Int {
    // Page 1 and an empty sentence list both map to sentence 0; any other page outside
    // 1..pages.size makes require throw IllegalArgumentException.
    if (pageNumber <= 1 || sentenceRanges.isEmpty()) return 0
    require(pageNumber in 1..pages.size)
    val normalizer = PdfTextNormalizer
    // The page's start offset is the point where the normalized earlier pages stop matching the
    // normalized text that includes this page, capped at continuousText length.
    val pageOffset = normalizer.normalize(pages.take(pageNumber - 1).joinToString("\n"))
        .commonPrefixWith(normalizer.normalize(pages.take(pageNumber).joinToString("\n")))
        .length
        .coerceAtMost(continuousText.length)
    // The first sentence ending after that offset is the one the page starts in; if none does, 0
    // is returned.
    return sentenceRanges.indexOfFirst { it.end > pageOffset }.takeIf { it >= 0 } ?: 0
}

internal fun projectedPdfSentenceForPage(
    pages: List<String>,
    pageNumber: Int,
    handling: FootnoteHandling,
    projectedText: String,
    sentenceRanges: List<TextRange>
): Int {
    if (pageNumber <= 1 || sentenceRanges.isEmpty()) return 0
    require(pageNumber in 1..pages.size)
    // Here the footnote-projected earlier pages are compared directly with the projected playback
    // text to find the page's start offset.
    val pageOffset = projectPdfPlaybackText(
        scopedText = pdfPagesForFootnoteProjection(pages.take(pageNumber - 1)),
        handling = handling
    ).commonPrefixWith(projectedText).length
    return sentenceRanges.indexOfFirst { it.end > pageOffset }.takeIf { it >= 0 } ?: 0
}
