package com.belbelio.app.app.ui

import android.annotation.SuppressLint
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belbelio.app.app.ExternalIngressGate
import com.belbelio.app.app.SharedContentClassifier
import com.belbelio.app.data.reader.NostrReferenceSource
import com.belbelio.app.domain.importing.ImportedContentKind
import com.belbelio.app.domain.reader.NostrReference
import com.belbelio.app.playback.VocaMediaController
import com.belbelio.app.tts.data.audio.Mp3AudioManager
import com.belbelio.app.tts.data.prefs.ContentMetadata
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import o7.a_2

@SuppressLint("UnsafeOptInUsageError")
class MainViewModel(
    private val mP3Manager: Mp3AudioManager,
    private val mediaController: VocaMediaController,
    private val nostrReferenceSource: NostrReferenceSource,
    private val defaultDispatcher: CoroutineDispatcher
) : ViewModel() {

    private var editingItemId: String? = null

    private var currentContentMetadata: ContentMetadata = ContentMetadata(
        platform = "",
        contentType = "",
        title = ""
    )
    /**
     * With no replay, an error emitted while nothing collects is dropped, and emit waits for every
     * active collector to take it.
     */
    private val _uiError = MutableSharedFlow<String?>()


    // ── Media / playback state ────────────────────────────────────────────────

    private val _currentMp3Uri = MutableStateFlow<Uri?>(null)
    private val _isPdfLiveTtsActive = MutableStateFlow(false)
    private val _fullDocumentText = MutableStateFlow("")


    // ── Text input / import state ─────────────────────────────────────────────

    private val _userInputText         = MutableStateFlow("")
    private val _importedContentKind   = MutableStateFlow(ImportedContentKind.MARKDOWN)
    private val contentIngressGate = ExternalIngressGate()

    private val _isEditingSourceText  = MutableStateFlow(false)
    private val _textWasPasted        = MutableStateFlow<Boolean?>(null)

    internal var isEditingSource: Boolean = false


    /**
     * A newer import can start while the fetch is suspended, so each step after a suspension
     * rechecks the generation before touching shared state.
     */
    private suspend fun handleSharedNostrReference(reference: NostrReference, importGeneration: Long) {
        beginContentReplacement()
        val entry = try {
            nostrReferenceSource.fetchReference(reference)
        } catch (expected: CancellationException) {
            // Cancellation is rethrown so that the Throwable catch below never reports it as a
            // load failure.
            throw expected
        } catch (error: Throwable) {
            // A failure from a superseded import is ignored so it cannot abandon or report over
            // newer content.
            if (contentIngressGate.isCurrent(importGeneration)) {
                abandonContentReplacement(importGeneration)
                // A null or blank message falls back to the fixed text.
                _uiError.emit(error.message?.takeIf(String::isNotBlank) ?: "Could not open this Nostr link.")
            }
            return
        }
        if (!contentIngressGate.isCurrent(importGeneration)) return
        handleImportedText(
            MainAction.ProcessImportedText(entry.markdown, entry.title, ImportedContentKind.MARKDOWN),
            importGeneration,
        )
    }

    internal suspend fun handleSharedText(source: String, importGeneration: Long) {
        beginContentReplacement()
        val reading = withContext(defaultDispatcher) {
            classifyAndProject(source)
        }
        // Classification ran on the default dispatcher, so a newer import may have won in the
        // meantime.
        if (!contentIngressGate.isCurrent(importGeneration)) return
        _importedContentKind.value = reading.kind
        _textWasPasted.value = true
        handleSetTextAndPlay(
            textToSpeak = reading.text,
            sourceText = source,
            speechRuns = reading.speechRuns,
            sourceMarkdown = if (reading.kind == ImportedContentKind.MARKDOWN) source else "",
            contentKind = reading.kind,
            contentGeneration = importGeneration,
        )
    }

    internal fun handleStopPlayback() {
        a_2.a.q()
        mediaController.stop()
    }

    internal suspend fun handleSubmitInput(importGeneration: Long) {
        // The untrimmed text is what gets projected; the trimmed copy is only used for the blank
        // check and link detection.
        val projectionSource = _userInputText.value
        val trimmed = projectionSource.trim()
        if (trimmed.isBlank()) {
            return
        }

        isEditingSource = false

        // When editing, the old queue item is removed before the replacement content is submitted.
        if (_isEditingSourceText.value) {
            editingItemId?.let { mediaController.removeQueueItem(it) }
            editingItemId = null
            _isEditingSourceText.value = false
        }

        // Nostr references are checked before web URLs, so a Nostr reference never reaches the web
        // loader.
        val nostrReference = SharedContentClassifier.nostrReference(trimmed)
        if (nostrReference != null) {
            handleSharedNostrReference(nostrReference, importGeneration)
            return
        }

        if (SharedContentClassifier.isWebUrl(trimmed)) {
            if (!contentIngressGate.isCurrent(importGeneration)) return
            loadWebContent(SharedContentClassifier.normalizeWebUrl(trimmed), requestGeneration = importGeneration)
            return
        }

        val reading = withContext(defaultDispatcher) {
            classifyAndProject(projectionSource)
        }
        if (!contentIngressGate.isCurrent(importGeneration)) return
        _importedContentKind.value = reading.kind
        handleSetTextAndPlay(
            textToSpeak = reading.text,
            sourceText = projectionSource,
            speechRuns = reading.speechRuns,
            sourceMarkdown = if (reading.kind == ImportedContentKind.MARKDOWN) projectionSource else "",
            contentKind = reading.kind,
            contentGeneration = importGeneration,
        )
    }

    internal fun handleTogglePlayback() {
        a_2.a.q()
        viewModelScope.launch {
            // ── PDF live TTS path ─────────────────────────────────────────────
            if (_isPdfLiveTtsActive.value) {
                val fullText = _fullDocumentText.value
                if (fullText.isBlank()) {
                    a_2.a.E()
                    return@launch
                }

                val sessionState = this@MainViewModel.sessionPlaybackState.value
                val ttsSnapshot = ttsStateFlow.value

                // With no current media item, speech starts fresh: a negative sentence index (for
                // example -1) starts at sentence 0, and any other index resumes there.
                if (sessionState.currentMediaId == null) {
                    val startIndex = if (ttsSnapshot.currentSentenceIndex >= 0) ttsSnapshot.currentSentenceIndex else 0
                    expectLocalTtsProjection()
                    mediaController.playTts(fullText, startIndex, currentContentMetadata.title)
                } else {
                    mediaController.togglePlayPause()
                }
                return@launch
            }

            // ── MP3 path ──────────────────────────────────────────────────────
            if (_currentMp3Uri.value != null) {
                val currentUri = _currentMp3Uri.value
                val state = playbackState.value
                when {
                    // Playing → pause
                    state.isPlaying -> {
                        a_2.a.q()
                        mP3Manager.pauseMp3()
                    }

                    // Paused → resume
                    state.isPaused -> {
                        a_2.a.q()
                        mP3Manager.resumeMp3()
                    }

                    // Not playing OR idle → start / restart
                    currentUri != null -> {
                        if (state.currentUri == currentUri) {
                            if (state.isPlaying) return@launch
                            a_2.a.q()
                            mP3Manager.playMp3(currentUri)
                        } else {
                            a_2.a.q()
                            mP3Manager.playMp3(currentUri)
                        }
                    }
                }
            } else {
                val sessionState = this@MainViewModel.sessionPlaybackState.value
                val ttsSnapshot = ttsStateFlow.value
                // An existing media item, or no document text, means toggling the current session
                // rather than starting new speech.
                if (sessionState.currentMediaId != null || _fullDocumentText.value.isBlank()) {
                    mediaController.togglePlayPause()
                } else {
                    // A negative index starts at sentence 0.
                    val startIndex = if (ttsSnapshot.currentSentenceIndex >= 0) ttsSnapshot.currentSentenceIndex else 0
                    expectLocalTtsProjection()
                    mediaController.playTts(_fullDocumentText.value, startIndex, currentContentMetadata.title)
                }
            }
        }
    }
}
