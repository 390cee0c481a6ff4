/*
 * Loads a sentence-timing JSON together with its MP3. The timings become the sentence list and,
 * joined with spaces, the full document text, which is processed before MP3 playback starts.
 * Status moves from loading associated content to ready to play, or to error with a UI message
 * when the timings are empty or anything fails. Cancellation resets the status to idle and is
 * rethrown.
 */
package com.belbelio.app.app.ui

import android.net.Uri
import com.belbelio.app.tts.domain.model.PdfProcessingStatus
import com.belbelio.app.tts.domain.model.SentenceTimingInfo
import d2.e_2
import java.util.concurrent.CancellationException

internal suspend fun MainViewModel.loadJsonAndMp3Pair(jsonUri: Uri, mp3Uri: Uri) {
    _processingStatus.value = PdfProcessingStatus.LOADING_ASSOCIATED_CONTENT

    try {
        e_2.q(*emptyArray<Any>())
        // Load sentence timings
        val timings = loadSentenceTimingUseCase(jsonUri)
        if (timings.isEmpty()) {
            e_2.t(*emptyArray<Any>())
            _processingStatus.value = PdfProcessingStatus.ERROR
            _uiError.emit("Error: Could not load timings from JSON file.")
            return
        }

        // Prepare full text and highlight spans
        invalidateSentenceTimingParse()
        // A null timing text becomes an empty string, and the index is stored as text, so index 3
        // becomes "3".
        _sentenceTimings.value = timings.map { timing ->
            SentenceTimingInfo(
                timing.index.toString(),
                timing.text ?: "",
                timing.startMs,
                timing.durationMs
            )
        }
        e_2.q(*emptyArray<Any>())
        // Null texts add empty segments, so two spaces can appear between neighbours, and trim
        // only strips the ends; ["Hi", null, "Yo"] gives "Hi  Yo".
        val fullTextFromTimings = timings.joinToString(" ") { it.text ?: "" }.trim()
        _fullDocumentText.value = fullTextFromTimings
        e_2.q(fullTextFromTimings.length)

        if (fullTextFromTimings.isEmpty()) {
            e_2.E()
        }
        e_2.B(_sentenceTimings.value.size)

        // Stop any existing TTS
        ttsManager.stopSpeech()
        e_2.q()

        try {
            processDocumentUseCase.processText(fullTextFromTimings)

            // Set status and URI before MP3 playback
            _processingStatus.value = PdfProcessingStatus.READY_TO_PLAY
            _currentMp3Uri.value = mp3Uri

            // Start MP3 playback
            e_2.q(*emptyArray<Any>())
            e_2.q()
            mP3Manager.playMp3(mp3Uri)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e_2.u(*emptyArray<Any>())
            _processingStatus.value = PdfProcessingStatus.ERROR
            _uiError.emit("Error setting document content.")
        }

    } catch (e: CancellationException) {
        e_2.B(*emptyArray<Any>())
        _processingStatus.value = PdfProcessingStatus.IDLE
        throw e
    } catch (e: Exception) {
        e_2.u(*emptyArray<Any>())
        _processingStatus.value = PdfProcessingStatus.ERROR
        _uiError.emit("Error processing files: ${e.localizedMessage}")
    }
}
