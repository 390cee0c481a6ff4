package com.belbelio.app.app

import com.belbelio.app.domain.importing.MarkdownDocument
import com.belbelio.app.domain.importing.PlainTextNormalizer
import com.belbelio.app.domain.importing.SoftWrapRepair
import com.belbelio.app.domain.importing.SpeechRun
import com.belbelio.app.domain.usecase.ReadWebsiteUseCase
import com.belbelio.app.playback.VocaMediaController
import logging.DebugTrace
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Turns content shared into the app into a quiet-queue item that plays in
 * the background. It covers shared *text* (projected to clean speech from
 * its source) and a shared *URL* (fetched to text here). Both go through
 * [VocaMediaController.enqueueTts].
 */
class QuietQueueIngest(
    private val scope: CoroutineScope,
    private val mediaController: VocaMediaController,
    private val readWebsiteUseCase: ReadWebsiteUseCase,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
) {
    /**
     * Shared text, projected to clean speech from its source before it is
     * handed to the quiet queue. A Markdown source lands as the speakable
     * words, with the structure kept as a silent sidecar; plain text gets
     * soft-wrap repair.
     */
    fun enqueueText(text: String, title: String?) {
        // Trimmed once here, so the empty check, the projection and the item id all see the same
        // text.
        val content = text.trim()
        // Blank or whitespace-only text queues nothing and launches no work.
        if (content.isEmpty()) return
        scope.launch(defaultDispatcher) {
            val projection = project(content)
            // A null or whitespace-only title falls back to "Shared text".
            val displayTitle = title?.trim().orEmpty().ifEmpty { "Shared text" }
            mediaController.enqueueTts(
                quietQueueItemId(kind = "text", content = content),
                displayTitle,
                projection.speech,
                projection.speechRuns,
                projection.readerSource,
                projection.readerKind,
            )
            DebugTrace.logEvent(content.length)
        }
    }

    /** What a shared text becomes: speakable [speech], an invisible
     * [speechRuns] sidecar, and the structured [readerSource]
     * (empty when the source was plain text). */
    internal data class QuietProjection(
        val speech: String,
        val speechRuns: List<SpeechRun> = emptyList(),
        val readerSource: String = "",
        val readerKind: String = "",
    )

    /** Project shared source to speech. Markdown goes through the mark
     * stripper (markers into the silent sidecar); anything else is plain text
     * and gets soft-wrap healing only. The source is kept only for Markdown. */
    internal fun project(content: String): QuietProjection =
        if (MarkdownDocument.looksLikeMarkdown(content)) {
            /**
             * The parser gets the normalized text, but readerSource keeps the content as received.
             */
            val document = MarkdownDocument.parse(PlainTextNormalizer.normalizeForMarkdown(content))
            QuietProjection(
                speech = document.speechText,
                speechRuns = document.speechRuns,
                readerSource = content,
                readerKind = "MARKDOWN",
            )
        } else {
            // Plain text keeps no reader source, so readerSource and readerKind stay empty.
            QuietProjection(speech = SoftWrapRepair.unwrap(PlainTextNormalizer.normalize(content)))
        }

    /**
     * Shared URL. Fetched on [ioDispatcher] with a hard timeout. If it cannot
     * be read in time, nothing is queued.
     */
    fun enqueueUrl(url: String) {
        scope.launch(ioDispatcher) {
            // Both a failed result (via getOrThrow) and the timeout end up as null here, so any
            // failure skips queueing.
            val content = runCatching {
                withTimeout(WEB_IMPORT_TIMEOUT_MS) {
                    readWebsiteUseCase(url).getOrThrow()
                }
            }.getOrNull()
            if (content == null) {
                DebugTrace.logFailure()
                return@launch
            }
            val projection =
                withContext(defaultDispatcher) { project(content.plainTextContent) }
            mediaController.enqueueTts(
                quietQueueItemId(kind = "web", content = url),
                content.title,
                projection.speech,
                projection.speechRuns,
                projection.readerSource,
                projection.readerKind,
            )
            DebugTrace.logEvent()
        }
    }

    /**
     * The nanoTime part keeps ids apart when the same text or URL is shared twice, e.g.
     * shared_web_<nanos>_<hash>.
     */
    private fun quietQueueItemId(kind: String, content: String): String =
        "shared_${kind}_${System.nanoTime()}_${content.hashCode()}"

    private companion object {
        /**
         * 20 seconds for fetch and read together.
         */
        const val WEB_IMPORT_TIMEOUT_MS = 20_000L
    }
}
