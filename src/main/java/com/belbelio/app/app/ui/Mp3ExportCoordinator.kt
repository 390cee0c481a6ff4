/*
 * Runs a two-phase MP3 export in a coroutine. export checks the request and launches generate,
 * which copies the manager's generation flow into generationProgress. When that flow emits
 * Success, generate runs save, which copies the save flow into saveProgress; on save Success it
 * notifies onExported and starts playback. cancel and reset share the job field and both state
 * flows, and callers use them to abort the export or clear its state.
 */
package com.belbelio.app.app.ui

import android.content.Context
import android.net.Uri
import com.belbelio.app.tts.data.audio.Mp3AudioManager
import com.belbelio.app.tts.domain.model.FileSaveProgress
import com.belbelio.app.tts.domain.model.Mp3GenerationProgress
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import logging.LoggerProvider
import logging.logWarning

internal class Mp3ExportCoordinator(
    private val scope: CoroutineScope,
    private val mp3Manager: Mp3AudioManager,
    private val reportMessage: suspend (String) -> Unit,
    private val onExported: (Uri) -> Unit
){
    
    /**
     * Holds the launched export coroutine so cancel can stop it; it is not cleared when the
     * coroutine ends on its own.
     */
    private var job: Job? = null
    
    private val _generationProgress = MutableStateFlow<Mp3GenerationProgress?>(null)
    val generationProgress: StateFlow<Mp3GenerationProgress?> = _generationProgress.asStateFlow()
    
    private val _saveProgress = MutableStateFlow<FileSaveProgress?>(null)
    val saveProgress: StateFlow<FileSaveProgress?> = _saveProgress.asStateFlow()
    
    /**
     * Only the InProgress state counts as running; Success, Error, Cancelled and null all allow a
     * new export.
     */
    fun isRunning(): Boolean = _generationProgress.value is Mp3GenerationProgress.InProgress
    
    fun cancel() {
        job?.cancel()
        job = null
        // Cancelled is set after the job is cancelled, and the catch blocks rethrow cancellation,
        // so this state is not replaced by an Error.
        _generationProgress.value = Mp3GenerationProgress.Cancelled
        _saveProgress.value = null
    }
    
    fun reset() {
        _generationProgress.value = null
        _saveProgress.value = null
    }
    
    fun export(
        context: Context,
        documentText: String,
        hasSentenceTimings: Boolean,
        isPdfLiveTtsActive: Boolean
    ) {
        // The InProgress state is set inside the launched coroutine, so this guard sees a running
        // export only once generate has started.
        if (isRunning()) {
            LoggerProvider.logger.logWarning(message = "MP3 generation already in progress, ignoring new request")
            return
        }
        
        job = scope.launch {
            // Validation runs inside the coroutine because reportMessage is a suspend function; a
            // rejected request leaves both progress flows unchanged.
            if (documentText.isBlank()) {
                reportMessage("No text available to generate MP3.")
                return@launch
            }
            // Both a live PDF TTS session and sentence timings are required; if either is missing,
            // the export stops with a message.
            if (!isPdfLiveTtsActive || !hasSentenceTimings) {
                reportMessage("MP3 generation is only available for document text")
                return@launch
            }
            // Clears the results of any previous export before generate publishes its first
            // InProgress state.
            _generationProgress.value = null
            _saveProgress.value = null
            generate(context)
        }
    }
    
    private suspend fun generate(context: Context) {
        val initialProgress = Mp3GenerationProgress.InProgress(
            progress = 0f,
            stage = "Initializing MP3 generation…"
        )
        _generationProgress.value = initialProgress
        
        // generate suspends until the generation flow completes, including any save started from
        // its collector.
        mp3Manager.generateMp3(context)
            .catch { throwable ->
                if (throwable is CancellationException) throw throwable
                // Cancellation is rethrown so cancel() ends the flow; any other failure is logged
                // and published as an Error, with a fixed text when the exception has no message.
                LoggerProvider.logger.logError(throwable = throwable, message = "MP3 generation failed")
                _generationProgress.value =
                    Mp3GenerationProgress.Error(throwable.message ?: "MP3 generation failed")
            }
            .collectLatest { progress ->
                _generationProgress.value = progress
                
                // If generation succeeded, automatically start saving
                if (progress is Mp3GenerationProgress.Success) {
                    // collectLatest cancels the running block when a new value arrives, so an
                    // emission after Success would cancel this save; otherwise the save flow runs
                    // to completion before generate returns.
                    save(context, progress.mp3Uri, progress.jsonUri)
                }
            }
    }
    
    private suspend fun save(context: Context, mp3Uri: Uri, jsonUri: Uri?) {
        val initialProgress = FileSaveProgress.InProgress(stage = "Initiating save…")
        // Save progress lives in its own flow, so the generation Success stays visible while
        // saving.
        _saveProgress.value = initialProgress
        
        mp3Manager.saveMp3(context, mp3Uri, jsonUri)
            .catch { throwable ->
                if (throwable is CancellationException) throw throwable
                LoggerProvider.logger.logError(throwable = throwable, message = "MP3 save failed")
                _saveProgress.value =
                    FileSaveProgress.Error(throwable.message ?: "Failed to save MP3 file")
            }
            .collectLatest { progress ->
                _saveProgress.value = progress
                
                if (progress is FileSaveProgress.Success) {
                    // onExported receives the saved Uri before playback of that same Uri begins.
                    onExported(progress.savedUri)
                    mp3Manager.playMp3(progress.savedUri)
                }
            }
    }
}
