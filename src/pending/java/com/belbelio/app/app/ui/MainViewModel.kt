package com.belbelio.app.app.ui

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belbelio.app.app.ExternalIngressGate
import com.belbelio.app.data.reader.NostrReferenceSource
import com.belbelio.app.data.reader.NostrRelayClient
import com.belbelio.app.domain.handler.BookmarkHandler
import com.belbelio.app.domain.usecase.ReadWebsiteUseCase
import com.belbelio.app.tts.data.audio.Mp3AudioManager
import com.belbelio.app.tts.domain.audio.TTSManager
import com.belbelio.app.tts.domain.repository.IDocumentCacheRepository
import com.belbelio.app.tts.domain.repository.ITTSRepository
import com.belbelio.app.tts.domain.usecase.CheckForExistingMediaUseCase
import com.belbelio.app.tts.domain.usecase.GetCurrentDocumentStateUseCase
import com.belbelio.app.tts.domain.usecase.GetPlaybackStateUseCase
import com.belbelio.app.tts.domain.usecase.LoadAssociatedContentUseCase
import com.belbelio.app.tts.domain.usecase.LoadSentenceTimingUseCase
import com.belbelio.app.tts.domain.usecase.ProcessDocumentUseCase
import com.belbelio.app.tts.domain.usecase.ReleaseMp3PlayerUseCase
import com.belbelio.app.tts.domain.usecase.UpdateDocumentProgressUseCase
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import logging.LoggerProvider

@SuppressLint("UnsafeOptInUsageError")
class MainViewModel constructor(
    val ttsRepository: ITTSRepository,
    val documentRepository: com.belbelio.app.tts.domain.repository.IDocumentRepository,
    private val documentCacheRepository: IDocumentCacheRepository,
    val getCurrentDocumentStateUseCase: GetCurrentDocumentStateUseCase,
    val updateDocumentProgressUseCase: UpdateDocumentProgressUseCase,
    val processDocumentUseCase: ProcessDocumentUseCase,
    val readWebsiteUseCase: ReadWebsiteUseCase,
    val ttsManager: TTSManager,
    val mP3Manager: Mp3AudioManager,
    private val getPlaybackStateUseCase: GetPlaybackStateUseCase,
    private val releaseMp3PlayerUseCase: ReleaseMp3PlayerUseCase,
    private val checkForExistingMediaUseCase: CheckForExistingMediaUseCase,
    private val loadAssociatedContentUseCase: LoadAssociatedContentUseCase,
    val loadSentenceTimingUseCase: LoadSentenceTimingUseCase,
    val userPreferences: com.belbelio.app.tts.data.prefs.UserPreferences,
    val bookmarkHandler: BookmarkHandler,
    val mediaController: com.belbelio.app.playback.VocaMediaController,
    private val nostrReferenceSource: NostrReferenceSource = NostrRelayClient(),
    // I/O and CPU-bound work use separate dispatchers.
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default
) : ViewModel() {

    private var documentImportJob: Job? = null
    private var webImportJob: Job? = null
    var pageByPageLoadingJob: Job? = null

    // Generation counter for cancellable, suspend-based text-import work. A new
    // request increments this and cancels any in-flight job; a completion only
    // publishes its result if it is still the newest request.
    private var webImportGeneration = 0L
    /**
     * Follows the same newest-request-wins rule as webImportGeneration, but it is a separate
     * counter, so web and document imports never invalidate each other.
     */
    private var documentImportGeneration = 0L
    var currentActivePdfUri: Uri? = null
    var isEditingSource: Boolean = false
    private var editingItemId: String? = null

    // Set by user-initiated source-text mutations so that a pending write for
    // the predecessor document can be abandoned.
    var handoffSourceInvalidated: Boolean = false
    var handoffPredecessorItemId: String? = null

    // PDF page captured before a destructive mode change cancels an in-flight
    // PDF load, so the handoff can still resume at the user's position.
    var pendingPdfJumpPage: Int? = null

    var awaitingLocalProjection: Boolean = false
    var expectedLocalItemId: String? = null
    var locallyOwnedItemId: String? = null
    var projectedTtsItemId: String? = null
    var projectedTtsText: String? = null
    private var currentContentMetadata: com.belbelio.app.tts.data.prefs.ContentMetadata? = null
    private val _sourceWasDocument = MutableStateFlow(false)
    val sourceWasDocument = _sourceWasDocument.asStateFlow()

    /**
     * Progress starts at 0f.
     */
    private val _pdfPageLoadingProgress = MutableStateFlow(0f)
    val pdfPageLoadingProgress = _pdfPageLoadingProgress.asStateFlow()
    /**
     * Typed as read-only StateFlow. The initial value stays until a writer holding the mutable
     * reference replaces it. The same applies to the pagination and page-count flows below.
     */
    val pdfAvailablePages: StateFlow<Int> = MutableStateFlow(0)
    val loadedPdfContinuousText: StateFlow<String> = MutableStateFlow("")
    
    private val _pdfTableOfContents = MutableStateFlow<List<String>>(emptyList())
    val pdfTableOfContents = _pdfTableOfContents.asStateFlow()

    private val _documentProcessingProgress = MutableStateFlow(0f)
    val documentProcessingProgress = _documentProcessingProgress.asStateFlow()
    private val _textWasPasted = MutableStateFlow(false)
    val textWasPasted = _textWasPasted.asStateFlow()

    private val _isAppInitialized = MutableStateFlow(false)

    private val _isBookmarkResumeInProgress = MutableStateFlow(false)

    private val _isResumingBookmarkWithSpecificSentence = MutableStateFlow(false)

    /**
     * A null target means no bookmark jump is pending. A non-null sentence index or page is
     * consumed by the resume logic.
     */
    private val _pendingBookmarkTargetSentenceIndex = MutableStateFlow<Int?>(null)
    private val _pendingBookmarkTargetPageForCollector = MutableStateFlow<Int?>(null)

    private val _userInputText = MutableStateFlow("")
    val userInputText = _userInputText.asStateFlow()

    private val _importedContentKind = MutableStateFlow<String?>(null)
    val importedContentKind: StateFlow<String?> = _importedContentKind.asStateFlow()

    // One atomic ownership for every source-text front door; a response is
    // admitted only when its content-affecting fields are still current.
    private val contentIngressGate = ExternalIngressGate()
    /**
     * Serializes direct text imports, so at most one holder of the lock runs at a time.
     */
    private val directTextImportMutex = Mutex()

    private val _openMp3PickerEvent = MutableSharedFlow<Unit>()
    val openMp3PickerEvent = _openMp3PickerEvent.asSharedFlow()

    // Event to trigger opening the JSON file picker from the UI.
    private val _openJsonPickerEvent = MutableSharedFlow<Unit>()
    val openJsonPickerEvent = _openJsonPickerEvent.asSharedFlow()

    val _selectedMp3UriForPair = MutableStateFlow<Uri?>(null)
    /**
     * Has no replay or buffer, so errors emitted while nothing is collecting are lost rather than
     * queued. The picker and return events behave the same way.
     */
    private val _uiError = MutableSharedFlow<String>()
    val uiError = _uiError.asSharedFlow()

    private val _returnToReaderEvent = MutableSharedFlow<Unit>()
    val returnToReaderEvent = _returnToReaderEvent.asSharedFlow()

    private val _isWebContentLoading = MutableStateFlow(false)
    val isWebContentLoading = _isWebContentLoading.asStateFlow()

    private val _currentWebContent = MutableStateFlow<String?>(null)
    val currentWebContent = _currentWebContent.asStateFlow()

    /**
     * Three states: null is kept distinct from false and is passed unchanged to export as
     * pdfProvenance.
     */
    private val _isPdfLiveTtsActive = MutableStateFlow<Boolean?>(null)
    val isPdfLiveTtsActive = _isPdfLiveTtsActive.asStateFlow()

    private val _openDocumentPickerEvent = MutableSharedFlow<Unit>()
    val openDocumentPickerEvent = _openDocumentPickerEvent.asSharedFlow()

    /**
     * The handler's flow is exposed directly, so bookmark updates come only from the handler.
     */
    val bookmarks: StateFlow<List<String>> = bookmarkHandler.bookmarkData
    private val _isLoadingBookmarks = MutableStateFlow(false)
    val isLoadingBookmarks = _isLoadingBookmarks.asStateFlow()
    val backgroundLoadingProgress: StateFlow<Float> = MutableStateFlow(0f)

    // Pagination state flows
    val currentPageText: StateFlow<String> = MutableStateFlow("")
    val isPreviousPageAvailable: StateFlow<Boolean> = MutableStateFlow(false)
    val isNextPageAvailable: StateFlow<Boolean> = MutableStateFlow(false)
    val isPaginationEnabled: StateFlow<Boolean> = MutableStateFlow(false)

    val lastGeneratedMp3Path: StateFlow<String?> = MutableStateFlow<String?>(null)
    val currentPageNumber: StateFlow<Int> = MutableStateFlow(0)
    val totalPages: StateFlow<Int> = MutableStateFlow(0)

    private val _processingStatus = MutableStateFlow("")
    val processingStatus = _processingStatus.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading = _isLoading.asStateFlow()

    // Playback state mirrored from the media controller
    val ttsStateFlow = mediaController.ttsState
    /**
     * These are the controller's own flows, read once at construction. The view model holds no
     * copy of playback state.
     */
    val playbackState = mediaController.playbackState
    // App-session-scoped reflection of the live MediaSession state.
    val sessionPlaybackState = mediaController.sessionPlaybackState
    // Playback queue status
    val playbackQueueState = mediaController.playbackQueueState
    val systemTtsVoices = mediaController.systemTtsVoices

    // Flows for the source text editing feature
    private val _isEditingSourceText = MutableStateFlow(false)
    val isEditingSourceText = _isEditingSourceText.asStateFlow()

    // Sentence highlighting state
    val playbackPositionMs: StateFlow<Long> = mediaController.currentPositionMsFlow
    private val _sentenceTimings = MutableStateFlow<List<SentenceTiming>>(emptyList())
    val sentenceTimings = _sentenceTimings.asStateFlow()
    
    /**
     * Holds the in-flight timing load so a newer request can replace it.
     */
    private var sentenceTimingJob: Job? = null
    
    private val _fullDocumentText = MutableStateFlow<String>("")
    val fullDocumentText = _fullDocumentText.asStateFlow()

    private val _highlightedSentenceId = MutableStateFlow<Long?>(null)
        /**
         * A null id means no sentence is highlighted.
         */
        val highlightedSentenceId = _highlightedSentenceId.asStateFlow()

            private val _currentMp3Uri = MutableStateFlow<Uri?>(null)
            val currentMp3Uri = _currentMp3Uri.asStateFlow()

            /**
             * A single coordinator owns export state, so mp3GenerationProgress and mp3SaveProgress
             * both read from it rather than from this class.
             */
            private val mp3Export = Mp3ExportCoordinator()
                val mp3GenerationProgress: StateFlow<Float> = mp3Export.progress

                // Rejects stale sentence-timing results from a superseded
                // startup/document handoff; only the latest request flips the
                // highlighted projection flag.
                private val sentenceTimingPublicationGate = SentenceTimingPublicationGate()

                val mp3SaveProgress: StateFlow<Float> = mp3Export.saveProgress

                private val _cacheSummary = MutableStateFlow<String?>(null)
                val cacheSummary = _cacheSummary.asStateFlow()

            private fun handleGenerateAndSaveMp3(
            context: Context
            ) {
            // Export reads snapshots of the current text, timings and PDF flag at call time.
            // Changes made after this call do not reach the running export.
            mp3Export.export(
            context = context,
            fullText = _fullDocumentText.value,
            sentenceTimingsReady = _sentenceTimings.value.isNotEmpty(),
            pdfProvenance = _isPdfLiveTtsActive.value
            )
            }

            /**
             * The error is emitted from a coroutine because emit suspends. With no active
             * collector, a MutableSharedFlow with no replay drops the message.
             */
            internal fun handleGenerateAndSaveMp3() {
            LoggerProvider.warn("Needs a context to save MP3. Overload called without context.")
            viewModelScope.launch { _uiError.emit("Cannot generate MP3 without proper context. Try again.") }
            }

            /**
             * The replacement is claimed with begin() synchronously, before the coroutine is
             * launched, so the gate moves to the new request while the old projection is still
             * current. Actions that do not replace reader content pass null and claim nothing.
             */
            fun onAction(action: MainAction) {
                LoggerProvider.debug("onAction: Received action: ${action::class.simpleName}")
                // Capture the exact replacement request synchronously while the
                // old projection is still current.
                val replacedContentId = if (action.replacesReaderContent()) {
                contentIngressGate.begin()
                } else {
                null
                }
                viewModelScope.launch {
            onActionBody(replacedContentId, action)
                        }
                    }

                    /**
                     * GenerateMp3 is the only action handled here, because export needs a Context.
                     * Every other action goes to the context-free overload, which routes
                     * GenerateMp3 to an error message.
                     */
                    fun onAction(context: Context, action: MainAction) {
                    if (action == MainAction.GenerateMp3) {
                    handleGenerateAndSaveMp3(context)
                    } else {
                    onAction(action)
                    }
                }

                private companion object {
                            /**
                             * 10_000 ms is 10 seconds allowed for a bookmark's page to load.
                             */
                            const val BOOKMARK_PAGE_LOAD_TIMEOUT_MS = 10_000L
                                        /**
                                         * 20_000 ms is 20 seconds allowed for a web import.
                                         */
                                        const val WEB_IMPORT_TIMEOUT_MS = 20_000L
                            }
                }
