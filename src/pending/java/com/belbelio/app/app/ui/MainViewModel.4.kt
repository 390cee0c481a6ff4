package com.belbelio.app.app.ui

import android.annotation.SuppressLint
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belbelio.app.app.ExternalIngressGate
import com.belbelio.app.domain.importing.ImportedContentKind
import com.belbelio.app.domain.model.Bookmark
import com.belbelio.app.domain.usecase.BookmarkResumePolicy
import com.belbelio.app.playback.ContentRevision
import com.belbelio.app.playback.PlaybackStateBus
import com.belbelio.app.playback.SessionPlaybackState
import com.belbelio.app.playback.VocaMediaController
import com.belbelio.app.tts.data.prefs.UserPreferences
import com.belbelio.app.tts.domain.model.PdfProcessingStatus
import com.belbelio.app.tts.domain.model.TTSState
import com.belbelio.app.tts.domain.repository.IDocumentRepository
import com.belbelio.app.tts.domain.usecase.UpdateDocumentProgressUseCase
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

@SuppressLint("UnsafeOptInUsageError")
class MainViewModel(
    private val documentRepository: IDocumentRepository,
    private val updateDocumentProgressUseCase: UpdateDocumentProgressUseCase,
    private val userPreferences: UserPreferences,
    private val mediaController: VocaMediaController,
    private val defaultDispatcher: CoroutineDispatcher,
    private val contentIngressGate: ExternalIngressGate
) : ViewModel() {
    private val _isBookmarkResumeInProgress = MutableStateFlow(false)
    private val _importedContentKind = MutableStateFlow(ImportedContentKind.PLAIN_TEXT)
    private val _selectedMp3UriForPair = MutableStateFlow<Uri?>(null)
    /**
     * Replay of 1 keeps the latest error, so a collector that subscribes after the emit still sees
     * it.
     */
    private val _uiError = MutableSharedFlow<String?>(1)
    private val currentPageNumber: StateFlow<Int> = MutableStateFlow(0)
    private val totalPages: StateFlow<Int> = MutableStateFlow(0)
    /**
     * Starts from the repository's status at construction time rather than a placeholder.
     */
    private val _processingStatus = MutableStateFlow<PdfProcessingStatus>(documentRepository.processingStatus.value)
    private val ttsStateFlow: StateFlow<TTSState> = MutableStateFlow(TTSState())
    private val sessionPlaybackState: StateFlow<SessionPlaybackState> = MutableStateFlow(SessionPlaybackState())
    private var documentImportJob: Job? = null
    private var pendingPdfJumpPage: Int? = null
    private val _fullDocumentText = MutableStateFlow("")

    /**
     * Claims the content slot before the slow projection, so the import generation is the one that
     * owns the replacement from the start.
     */
    private suspend fun handleImportedText(action: MainAction.ProcessImportedText, importGeneration: Long) {
        beginContentReplacement()
        val projected = if (action.kind == ImportedContentKind.MARKDOWN) {
            withContext(defaultDispatcher) { projectMarkdown(action.source) }
        } else {
            withContext(defaultDispatcher) { projectPlainText(action.source) }
        }
        // A newer import may have taken over while the text was being projected.
        if (!contentIngressGate.isCurrent(importGeneration)) return
        if (!projected.text.isBlank()) {
            _importedContentKind.value = action.kind
            handleSetTextAndPlay(
                projected.text,
                action.source,
                speechRuns = projected.speechRuns,
                markdown = if (action.kind == ImportedContentKind.MARKDOWN) action.source else "",
                importKind = action.kind,
                importGeneration = importGeneration
            )
            return
        }
        // A blank projection releases this generation's claim and shows an error instead of
        // starting playback with nothing to read.
        abandonContentReplacement(importGeneration)
        _uiError.emit("This content contains no readable text.")
    }

    private fun handleJsonFileSelectedForPair(jsonUri: Uri) {
        // Relies on the MP3 URI stored by the MP3 selection step; without it there is nothing to
        // pair.
        val mp3Uri = _selectedMp3UriForPair.value
        Timber.d("JSON file selected for pair: $jsonUri")
        Timber.d("MP3 file selected for pair: $mp3Uri")
        if (mp3Uri != null) {
            viewModelScope.launch {
                pairJsonWithMp3(jsonUri, mp3Uri)
            }
        } else {
            Timber.e("MP3 file selection for pair is missing")
            viewModelScope.launch {
                _uiError.emit("Error: MP3 file selection was lost. Please try again.")
            }
        }
    }

    private fun handleMp3FileSelectedForPair(mp3Uri: Uri) {
        viewModelScope.launch {
            Timber.d("Handling Mp3FileSelectedForPair: $mp3Uri")
            // Stored before the metadata lookup so a manual JSON pick after a failed lookup can
            // still pair with this MP3.
            _selectedMp3UriForPair.value = mp3Uri

            fileOperationsManager.fileMetadataProvider.getJsonFileNameForMp3(mp3Uri).onSuccess { jsonFileName ->
                val jsonUri = jsonFileName?.let { fileOperationsManager.fileMetadataProvider.searchForFileByName(it).getOrNull() }
                if (jsonUri != null) {
                    Timber.d("Found paired JSON by embedded name. Applying directly.")
                    pairJsonWithMp3(jsonUri, mp3Uri)
                } else {
                    Timber.d("No paired JSON found by embedded name.")
                    _uiError.emit("No embedded JSON name found. Please select a .json file to pair.")
                }
            }.onFailure {
                Timber.d("Could not read metadata from MP3.")
                _uiError.emit("Could not read metadata from MP3. Please select a .json file.")
            }
        }
    }

    private suspend fun handleJumpToPage(pageNumber: Int) {
        val total = totalPages.value
        // With no pages loaded (total 0), every request fails this check and the message reads "1
        // to 0".
        if (pageNumber !in 1..total) {
            viewModelScope.launch {
                _uiError.emit("Enter a page from 1 to $total.")
            }
            return
        }
        // A page counts as loaded only when its text is present and not blank; index is pageNumber
        // - 1.
        val pageAvailable = documentRepository.pages.value
            .getOrNull(pageNumber - 1)
            ?.isNotBlank() == true
        if (!pageAvailable) {
            viewModelScope.launch {
                _uiError.emit("Page $pageNumber is still loading. Try again when it appears in the table of contents.")
            }
            return
        }
        val requiresPdfCompletion = pdfJumpRequiresCompletion(_processingStatus.value)
        if (requiresPdfCompletion) {
            // Only the most recent request is kept, so a later jump while the PDF is loading
            // replaces an earlier one.
            pendingPdfJumpPage = pageNumber
            _uiError.emit("Page $pageNumber will open when PDF loading finishes.")
            return
        }
        updateDocumentProgressUseCase.goToPage(pageNumber)
        val pages = documentRepository.pages.value
        val fullText = _fullDocumentText.value
        // When the TTS state has no sentences yet, ranges are derived from the full text so the
        // page can still map to a sentence index.
        val sentences = ttsStateFlow.value.sentences.ifEmpty { withContext(defaultDispatcher) { computeSentenceRanges(fullText) } }
        val footnoteHandling = userPreferences.footnoteHandling
        val targetIndex = withContext(defaultDispatcher) {
            findTargetSentence(
                pages = pages,
                targetPage = pageNumber,
                footnoteHandling = footnoteHandling,
                fullText = fullText,
                sentences = sentences
            )
        }
        mediaController.seekToSentence(targetIndex)
        Timber.d("Navigated to page %d of %d", pageNumber, total)
    }

    private fun handleLoadBookmarks() {
        Timber.d("Loading bookmarks...")
    }

    private fun handleLoadDocumentAndInitiateAudioProcessing(uri: Uri) {
        // A URI without path segments falls back to its full string form for logging and naming.
        val fileName = uri.lastPathSegment ?: uri.toString()
        Timber.d("handleLoadDocumentAndInitiateAudioProcessing called for: $fileName")
        // Cancelling the previous import first means only the newest document load keeps running.
        documentImportJob?.cancel()
        documentImportJob = viewModelScope.launch {
            loadDocumentAndProcess(uri, fileName)
        }
    }

    private suspend fun handleNextPage() {
        Timber.d("Moving to next page")
        // On the last page this asks for the same page again rather than going past the end.
        handleJumpToPage((currentPageNumber.value + 1).coerceAtMost(totalPages.value))
    }

    private fun handleNextSentence() {
        mediaController.next()
    }

    private suspend fun handlePreviousPage() {
        Timber.d("Moving to previous page")
        // From page 1 this stays on page 1.
        handleJumpToPage((currentPageNumber.value - 1).coerceAtLeast(1))
    }

    private fun handlePreviousSentence() {
        mediaController.previous()
    }

    private fun handleResumeFromBookmark(bookmark: Bookmark) {
        Timber.d("Resuming from bookmark: type=%s, page=%s, sentence=%s", bookmark.type, bookmark.pageNumber, bookmark.sentenceIndex)

        val queuedItem = PlaybackStateBus.queue.value.queue.firstOrNull { it.id == bookmark.sourceItemId }
        // The queued item is only reused when its revision still matches and the session timeline contains it.
        val sourceItemId = bookmark.sourceItemId?.takeIf { bookmarkSourceId ->
            BookmarkResumePolicy.canSelectQueuedItem(
                bookmarkSourceId = bookmark.sourceItemId,
                bookmarkRevision = bookmark.contentRevision,
                queuedItemId = queuedItem?.id,
                queuedRevision = queuedItem?.let { ContentRevision.forItem(it) }.orEmpty()
            ) && sessionPlaybackState.value.timeline.any { it.mediaId == bookmarkSourceId }
        }
        if (sourceItemId != null) {
            // The item is selected first so the sentence index is applied within the bookmarked
            // item, not the one currently playing.
            mediaController.selectQueueItem(sourceItemId)
            mediaController.seekToSentence(bookmark.sentenceIndex)
            return
        }

        // Marks a resume as running while recovery takes over; playback resumes only if the
        // bookmark was saved while playing.
        _isBookmarkResumeInProgress.value = true
        Timber.d("Bookmark source item unavailable")
        viewModelScope.launch {
            recoverFromResumeError(
                uri = null,
                message = "This bookmark's audio item is no longer available.",
                shouldUnpause = bookmark.isPlaying
            )
        }
    }

}
