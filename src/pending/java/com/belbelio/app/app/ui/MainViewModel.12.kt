package com.belbelio.app.app.ui

import android.annotation.SuppressLint
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belbelio.app.domain.handler.BookmarkHandler
import com.belbelio.app.domain.model.Bookmark
import com.belbelio.app.domain.model.WebContent
import com.belbelio.app.playback.SessionPlaybackState
import com.belbelio.app.playback.TtsVoicePreference
import com.belbelio.app.playback.VocaMediaController
import com.belbelio.app.tts.data.prefs.UserPreferences
import com.belbelio.app.tts.domain.model.CacheStats
import com.belbelio.app.tts.domain.model.TTSState
import com.belbelio.app.tts.domain.repository.IDocumentCacheRepository
import com.belbelio.app.tts.domain.repository.IDocumentRepository
import com.belbelio.app.tts.ui.ReaderSelectionBookmark
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import javax.inject.Named
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import logging.LoggerProvider
import java.util.Objects

@SuppressLint("UnsafeOptInUsageError")
@HiltViewModel
class MainViewModel @Inject constructor(
    @Named("ioDispatcher") private val ioDispatcher: CoroutineDispatcher,
    @Named("defaultDispatcher") private val defaultDispatcher: CoroutineDispatcher,
    private val userPreferences: UserPreferences,
    private val bookmarkHandler: BookmarkHandler,
    private val documentCacheRepository: IDocumentCacheRepository,
    private val mediaController: VocaMediaController,
    private val documentRepository: IDocumentRepository
) : ViewModel() {

    private companion object

    private val _cacheSummary = MutableStateFlow<String?>(null)
    /**
     * No replay, so messages emitted while nothing collects are lost; the one-slot buffer lets a
     * single emit return without waiting on a slow collector.
     */
    private val _uiError = MutableSharedFlow<String>(extraBufferCapacity = 1)
    private val ttsStateFlow: StateFlow<TTSState> = mediaController.ttsState
    private val sessionPlaybackState: StateFlow<SessionPlaybackState> = mediaController.playbackState
    private val _isPdfLiveTtsActive = MutableStateFlow(false)

    var currentActivePdfUri: Uri? = null

    override fun onCleared() {
        super.onCleared()
        LoggerProvider.trace.debug()
        // The mark is made only when live PDF reading is on, a URI is set and the sentence index
        // is not -1.
        if (_isPdfLiveTtsActive.value && currentActivePdfUri != null &&
            ttsStateFlow.value.currentSentenceIndex != -1
        ) {
            Objects.toString(currentActivePdfUri)
            LoggerProvider.trace.mark()
        }
    }

    fun previewVoice() { mediaController.previewVoice() }
    fun previewPronunciation(text: String) { mediaController.previewVoice(text = text) }
    /**
     * Play follows the seek, so picking a sentence resumes playback even when paused.
     */
    fun seekToSentence(index: Int) { mediaController.seekToSentence(index); mediaController.play() }
    fun setDefaultVoice(voice: TtsVoicePreference?) { mediaController.setDefaultVoice(voice) }
    fun setCurrentItemVoice(voice: TtsVoicePreference?) {
        // With no current media item this does nothing.
        sessionPlaybackState.value.currentMediaId?.let { mediaController.setItemVoice(it, voice) }
    }
    fun setPlaybackSpeed(speed: Float) { mediaController.setSpeed(speed) }
    fun setSleepTimer(durationMs: Long) { mediaController.setSleepTimer(durationMs) }
    fun setAutoAdvance(enabled: Boolean) { mediaController.setAutoAdvance(enabled) }
    fun setAutoRemoveCompleted(enabled: Boolean) { mediaController.setAutoRemoveCompleted(enabled) }

    fun removeQueueItem(itemId: String) { mediaController.removeQueueItem(itemId) }
    fun reorderQueue(fromIndex: Int, toIndex: Int) { mediaController.reorderQueue(fromIndex, toIndex) }
    fun selectQueueItem(itemId: String) { mediaController.selectQueueItem(itemId) }
    fun reprojectFootnotes() { mediaController.reprojectText() }

    fun showTimingSource(): Boolean = userPreferences.showTimingSource

    fun saveSelectionBookmark(selection: ReaderSelectionBookmark) = handleSaveCurrentBookmark(selection)

    fun updateBookmark(bookmark: Bookmark, title: String, note: String) {
        viewModelScope.launch {
            bookmarkHandler.saveBookmark(
                bookmark.copy(
                    title = title.trim().take(200),
                    note = note.trim().take(2000),
                    updatedAt = System.currentTimeMillis()
                )
            )
        }
    }

    fun queueWebArticle(url: String) {
        viewModelScope.launch(ioDispatcher) {
            runCatching {
                // A fetch that runs past 20 seconds throws a timeout, which runCatching catches,
                // so it ends in the failure message like any other error.
                withTimeout(20_000L) {
                    loadWebContent(webContentDataSource = WebContentExtractor(), normalizedUriString = url)
                }
            }.onSuccess { webContent: WebContent ->
                val readText = withContext(defaultDispatcher) { prepareTtsText(webContent = webContent) }.second
                mediaController.enqueueTts(sharedQueueItemId("web", url), webContent.title, readText)
                _uiError.emit("Queued")
            }.onFailure {
                _uiError.emit("Could not add article to the reading queue.")
            }
        }
    }

    fun queueNostrNote(title: String, markdown: String) {
        viewModelScope.launch(defaultDispatcher) {
            queueNostrNoteTask(title, markdown)
        }
    }

    fun refreshCacheSummary() {
        viewModelScope.launch {
            // Any exception from either lookup becomes the fallback text below, so the summary is
            // never left stale or null after a refresh.
            _cacheSummary.value = runCatching {
                val stats: CacheStats = documentCacheRepository.getCacheStats()
                val activeLoads = documentRepository.getActiveBackgroundJobs().size
                // For example, three documents and no active loads gives "3 documents, " plus the
                // formatted size, with no middle-dot part.
                buildString {
                    append(stats.totalDocuments)
                    append(if (stats.totalDocuments == 1) " document, " else " documents, ")
                    append(formatStorageBytes(stats.totalSizeBytes))
                    if (activeLoads > 0) {
                        append(" \u00b7 ")
                        append(activeLoads)
                        append(if (activeLoads == 1) " load active" else " loads active")
                    }
                }
            }.getOrElse {
                LoggerProvider.trace.warn()
                "Cache size is unavailable."
            }
        }
    }

    fun reportImportError(message: String) {
        // Emit suspends, so it runs in the view model scope and stops when the model is cleared.
        viewModelScope.launch {
            _uiError.emit(message)
        }
    }
}
