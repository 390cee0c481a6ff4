/*
 * Pure decision functions for the reader screen: which content source to show, whether loading
 * should block the reader, and whether MP3 generation or Markdown rendering applies. The two jump
 * helpers share one test for whether the service has caught up: a retained source is kept while
 * the service is not on the requested sentence or has no readable projection. Once the service
 * catches up, retainedReaderJumpAfterServiceState returns null and contentSourceDuringReaderJump
 * falls back to the freshly resolved source.
 */
package com.belbelio.app.tts.ui

import com.belbelio.app.domain.importing.ImportedContentKind
import com.belbelio.app.tts.domain.model.PdfProcessingStatus

fun contentSourceDuringReaderJump(
    resolvedSource: ContentSource,
    retainedReaderSource: ContentSource?,
    requestedSentence: Int?,
    serviceSentence: Int,
    readableProjectionPresent: Boolean
): ContentSource {
    // Waiting needs both a retained source and a requested sentence. It lasts while the service is
    // on another sentence or has no readable projection. For example, requested 12 with service at
    // 9 still counts as waiting.
    val awaitingServiceReadableState = retainedReaderSource != null &&
        requestedSentence != null &&
        (serviceSentence != requestedSentence || !readableProjectionPresent)
    if (!awaitingServiceReadableState) return resolvedSource

    // While waiting, a resolved source that names real content wins, but USER_INPUT and NONE give
    // way to the retained source. For example, resolved NONE with retained DOCUMENT_PAGINATED
    // returns DOCUMENT_PAGINATED.
    val stableResolvedSource = resolvedSource != ContentSource.USER_INPUT &&
        resolvedSource != ContentSource.NONE
    return if (stableResolvedSource) resolvedSource else retainedReaderSource
}

fun mp3GenerationAvailable(
    useFfmpeg: Boolean,
    contentSource: ContentSource,
    isPdfLiveTtsActive: Boolean
): Boolean =
    useFfmpeg &&
    contentSource == ContentSource.DOCUMENT_PAGINATED &&
    isPdfLiveTtsActive

fun readerItemOwnershipPresent(
    projectedTtsItemId: String?,
    sessionMediaItemId: String?,
    queueItemId: String?
): Boolean = projectedTtsItemId != null || sessionMediaItemId != null || queueItemId != null

fun readerPlaybackIsActive(isPlaying: Boolean, playWhenReady: Boolean): Boolean =
    isPlaying || playWhenReady

/**
 * The first matching branch wins, so order matters. Editing overrides everything, and an MP3 with
 * full text comes before either text path. Full text from a document falls through to the
 * paginated checks, because that branch requires !sourceWasDocument.
 */
internal fun resolveContentSource(
    currentMp3UriPresent: Boolean,
    fullDocumentTextPresent: Boolean,
    sourceWasDocument: Boolean,
    currentPageTextPresent: Boolean,
    editableSourcePresent: Boolean,
    isEditingSource: Boolean,
    activeMediaItemPresent: Boolean
): ContentSource = when {
    isEditingSource -> ContentSource.USER_INPUT
    currentMp3UriPresent && fullDocumentTextPresent -> ContentSource.MP3_ASSOCIATED_TEXT
    fullDocumentTextPresent && !sourceWasDocument -> ContentSource.FULL_TEXT_TTS
    currentPageTextPresent && sourceWasDocument -> ContentSource.DOCUMENT_PAGINATED
    // An active media item keeps a document paginated even when no page text is present yet.
    activeMediaItemPresent && sourceWasDocument -> ContentSource.DOCUMENT_PAGINATED
    activeMediaItemPresent -> ContentSource.FULL_TEXT_TTS
    editableSourcePresent && !sourceWasDocument -> ContentSource.USER_INPUT
    else -> ContentSource.NONE
}

/**
 * This is the exact inverse of the waiting test in contentSourceDuringReaderJump. The retained
 * source is cleared only when the service reports the requested sentence and a readable projection
 * exists; otherwise it is returned unchanged, null included.
 */
internal fun retainedReaderJumpAfterServiceState(
    retainedReaderSource: ContentSource?,
    requestedSentence: Int?,
    serviceSentence: Int,
    readableProjectionPresent: Boolean
): ContentSource? =
    if (retainedReaderSource != null &&
        requestedSentence != null &&
        serviceSentence == requestedSentence &&
        readableProjectionPresent
    ) {
        null
    } else {
        retainedReaderSource
    }

fun shouldBlockReaderForLoading(
    isWebContentLoading: Boolean,
    processingStatus: PdfProcessingStatus,
    hasReadableContent: Boolean
): Boolean = when {
    isWebContentLoading -> true
    processingStatus == PdfProcessingStatus.EXTRACTING_TEXT -> true
    processingStatus == PdfProcessingStatus.PROCESSING_TEXT -> true
    // While the rest of a document loads, the reader is blocked only if nothing readable exists
    // yet.
    processingStatus == PdfProcessingStatus.LOADING_REMAINING_CONTENT -> !hasReadableContent
    processingStatus == PdfProcessingStatus.LOADING_DOCUMENT -> true
    else -> false
}

fun shouldRenderMarkdown(kind: ImportedContentKind, editableSource: String): Boolean =
    kind == ImportedContentKind.MARKDOWN && editableSource.isNotBlank()
