/*
 * Finishes a web content import. It marks processing as completed, clamps the start sentence
 * against the sentence count, and then starts TTS playback through the media controller. A fresh
 * random key links the expected local projection to the item that is played.
 */
package com.belbelio.app.app.ui

import com.belbelio.app.domain.importing.ImportedContentKind
import com.belbelio.app.playback.VocaMediaController
import com.belbelio.app.tts.domain.model.PdfProcessingStatus
import timber.log.Timber
import java.util.UUID

internal suspend fun MainViewModel.completeWebContentImport(
    webContentTitle: String,
    startSentence: Int,
    sentenceCount: Int,
    extractedText: String,
    extractedKind: ImportedContentKind,
    extractedSource: String?,
) {
    _processingStatus.value = PdfProcessingStatus.COMPLETED
    Timber.d("Content import completed, playing TTS")
    val boundedStartSentence = boundedStartSentence(startSentence, sentenceCount)
    val documentProjectionKey = UUID.randomUUID().toString()
    expectLocalTtsProjection(extractedText, documentProjectionKey)
    mediaController.playTts(
        text = extractedText,
        sentence = boundedStartSentence,
        title = webContentTitle,
        readerKind = extractedKind.name,
        readerSource = if (extractedKind == ImportedContentKind.MARKDOWN) extractedSource.orEmpty() else "",
        itemId = documentProjectionKey,
    )
}
