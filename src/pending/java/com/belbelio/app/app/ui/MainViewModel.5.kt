package com.belbelio.app.app.ui

import android.annotation.SuppressLint
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belbelio.app.domain.handler.BookmarkHandler
import com.belbelio.app.domain.model.BookmarkType
import com.belbelio.app.domain.model.WebContent
import com.belbelio.app.playback.ContentRevision
import com.belbelio.app.playback.PlaybackStateBus
import com.belbelio.app.tts.ui.ReaderSelectionBookmark
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.LoggerProvider

// Saving the current reading position as a bookmark: reads the playback and web state,
// picks a bookmark target, saves it through the bookmark handler, and reports progress
// and errors.
// Members used here but declared in other parts of this class:
//   val sessionPlaybackState: StateFlow<SessionPlaybackState>
//   val ttsStateFlow: StateFlow<TTSState>
@SuppressLint("UnsafeOptInUsageError")
class MainViewModel(
    private val bookmarkHandler: BookmarkHandler,
    private val defaultDispatcher: CoroutineDispatcher
) : ViewModel() {

    /**
     * With no replay, a message emitted while nobody collects is dropped.
     */
    private val _uiError = MutableSharedFlow<String>()
    private val _currentWebContent = MutableStateFlow<WebContent?>(null)
    private val _isPdfLiveTtsActive = MutableStateFlow(false)
    private val _isLoadingBookmarks = MutableStateFlow(false)
    private val _fullDocumentText = MutableStateFlow<String?>(null)
    private var currentActivePdfUri: Uri? = null

    private fun handleSaveCurrentBookmark(selection: ReaderSelectionBookmark?) {
        viewModelScope.launch {
            _isLoadingBookmarks.value = true
            try {
                val queueState = PlaybackStateBus.queue.value
                val currentItem = queueState.currentItem
                val ttsState = ttsStateFlow.value
                val currentWebContent = _currentWebContent.value
                // Falls back to the session's media id when the queue has no current item. This
                // value is used for the re-check and stamped on the bookmark.
                val expectedMediaId = currentItem?.id ?: sessionPlaybackState.value.currentMediaId
                val snapshot = BookmarkSourceSnapshot(
                    expectedMediaId = currentItem?.id,
                    expectedMediaKind = currentItem?.kind,
                    expectedSource = currentItem?.source.orEmpty(),
                    activeMediaId = ttsState.currentItemId,
                    activeText = ttsState.currentText,
                    fullText = _fullDocumentText.value,
                    currentSentenceIndex = selection?.sentenceIndex ?: queueState.sentenceIndex,
                    isPdfLiveTtsActive = _isPdfLiveTtsActive.value,
                    hasActivePdfUri = currentActivePdfUri != null,
                    webUrl = currentWebContent?.url,
                    webTitle = currentWebContent?.title
                )
                val preparedText = snapshot.text
                // A selection whose text no longer matches the prepared text was made on earlier
                // content. Abort without saving rather than anchor the bookmark to the wrong text.
                if (selection != null && selection.text != preparedText) {
                    _uiError.emit("Reading changed before the bookmark was saved. Try again.")
                    return@launch
                }
                // Service sentences are used only when the service is on the same item as the
                // queue and has sentences; otherwise this is null.
                val activeSentences = ttsState.sentences.takeIf { snapshot.serviceMatchesQueueItem && it.isNotEmpty() }
                val contentRevision = currentItem?.let(ContentRevision::forItem).orEmpty()
                val target = bookmarkTargetFor(snapshot)
                val bookmarkResult = when (target) {
                    BookmarkTarget.Nothing -> {
                        _uiError.emit("No content available to bookmark")
                        return@launch
                    }
                    BookmarkTarget.Pdf -> {
                        val pdfCursor = withContext(defaultDispatcher) {
                            loadPdfBookmarkCursor(preparedText, activeSentences, snapshot)
                        }
                        // The PDF cursor is computed off the main thread, so the queue may have
                        // moved on meanwhile. Re-check it against the id captured before, so a
                        // position from one item is never saved under another.
                        if (PlaybackStateBus.queue.value.currentItem?.id != expectedMediaId) {
                            _uiError.emit("Reading changed before the bookmark was saved. Try again.")
                            return@launch
                        }
                        // If the URI has been cleared, checkNotNull throws IllegalStateException,
                        // which the generic catch reports as a save error.
                        bookmarkHandler.savePdfBookmark(
                            uri = checkNotNull(currentActivePdfUri),
                            sentenceIndex = pdfCursor.localSentenceIndex,
                            pageNumber = pdfCursor.pageNumber
                        )
                    }
                    is BookmarkTarget.Web -> bookmarkHandler.saveWebBookmark(
                        url = target.url,
                        title = target.title,
                        lastPlayedSentence = snapshot.safeSentenceIndex
                    )
                    is BookmarkTarget.Text -> bookmarkHandler.saveTextBookmark(
                        text = target.content,
                        textTitle = selection?.excerpt?.take(80) ?: "Shared Text",
                        lastPlayedSentence = snapshot.safeSentenceIndex
                    )
                }

                // Saving happens in two steps. The first call creates the base bookmark, and the
                // enriched copy is saved again. If only the second step fails, the base bookmark
                // stays.
                bookmarkResult.fold(
                    onSuccess = { bookmark ->
                        // Without a selected excerpt, derive one from the prepared text.
                        val selectedExcerpt = selection?.excerpt ?: withContext(defaultDispatcher) {
                            excerptFor(preparedText, activeSentences, snapshot)
                        }
                        val enrichedBookmark = bookmark.copy(
                            textContent = if (bookmark.type == BookmarkType.TEXT) null else bookmark.textContent,
                            bookmarkExcerpt = selectedExcerpt,
                            pageLabel = bookmark.pageNumber?.let { page -> "Page $page" },
                            contentMediaId = expectedMediaId,
                            contentRevision = contentRevision,
                            anchorUpdatedAt = System.currentTimeMillis()
                        )
                        bookmarkHandler.saveBookmark(enrichedBookmark)
                            .onSuccess {
                                // The confirmation goes out only for an explicit selection,
                                // through the same flow as errors.
                                if (selection != null) {
                                    _uiError.emit("Bookmark saved")
                                }
                            }
                            .onFailure {
                                LoggerProvider.logger.logError()
                                if (selection != null) {
                                    _uiError.emit("The bookmark was saved, but its selected excerpt could not be attached.")
                                }
                            }
                        Unit
                    },
                    onFailure = { e ->
                        LoggerProvider.logger.logError()
                        _uiError.emit("Error saving bookmark: ${e.message}")
                    }
                )
            } catch (e: CancellationException) {
                // Rethrow so that cancelling the scope ends the coroutine instead of being
                // reported as a save error by the catch below.
                throw e
            } catch (e: Exception) {
                LoggerProvider.logger.logError()
                _uiError.emit("Error saving bookmark: ${e.message}")
            } finally {
                // Clears the loading flag on every exit, including early returns, failures and
                // cancellation.
                _isLoadingBookmarks.value = false
            }
        }
    }
}
