/*
 * Connects the reader UI to document, web, Nostr and pasted-text import and to playback through
 * the media controller, exposing state as read-only StateFlows over mutable backing flows and
 * one-shot events as SharedFlows. Every request that replaces reader content takes a generation
 * from contentIngressGate and checks it again after each suspension, so a superseded request stops
 * before it writes state; document and web imports also keep their own counters and jobs.
 * resetStateForNewContent bumps those counters, cancels the jobs, stops every player and clears
 * the reader flows before new content loads. Text reaches playback through handleSetTextAndPlay
 * under a mutex: it processes the text, publishes the first page as the reader text, starts a
 * cancellable sentence-timing parse and calls playTts with a fresh item id. Bookmarks, MP3 export
 * and queue edits go to bookmarkHandler, mp3Export and mediaController.
 */
package com.belbelio.app.app.ui

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belbelio.app.app.ExternalIngressGate
import com.belbelio.app.app.SharedContentClassifier
import com.belbelio.app.data.reader.NostrReferenceSource
import com.belbelio.app.data.reader.NostrRelayClient
import com.belbelio.app.domain.handler.BookmarkHandler
import com.belbelio.app.domain.importing.ImportedContentKind
import com.belbelio.app.domain.importing.MarkdownDocument
import com.belbelio.app.domain.importing.PlainTextNormalizer
import com.belbelio.app.domain.importing.SoftWrapRepair
import com.belbelio.app.domain.importing.SpeechRun
import com.belbelio.app.domain.importing.markdownPlaybackDocument
import com.belbelio.app.domain.importing.projectPdfPlaybackText
import com.belbelio.app.domain.importing.validatedSpeechRuns
import com.belbelio.app.domain.model.Bookmark
import com.belbelio.app.domain.model.BookmarkType
import com.belbelio.app.domain.model.WebContent
import com.belbelio.app.domain.reader.NostrReference
import com.belbelio.app.domain.usecase.BookmarkResumePolicy
import com.belbelio.app.domain.usecase.ReadWebsiteUseCase
import com.belbelio.app.playback.ContentRevision
import com.belbelio.app.playback.PlaybackStateBus
import com.belbelio.app.playback.SpeechPace
import com.belbelio.app.playback.TtsVoicePreference
import com.belbelio.app.playback.VocaMediaController
import com.belbelio.app.tts.data.audio.Mp3AudioManager
import com.belbelio.app.tts.data.prefs.ContentMetadata
import com.belbelio.app.tts.data.prefs.ContentType
import com.belbelio.app.tts.data.prefs.UserPreferences
import com.belbelio.app.tts.domain.audio.TTSManager
import com.belbelio.app.tts.domain.model.CacheStats
import com.belbelio.app.tts.domain.model.FileSaveProgress
import com.belbelio.app.tts.domain.model.Mp3GenerationProgress
import com.belbelio.app.tts.domain.model.PdfProcessingStatus
import com.belbelio.app.tts.domain.model.PdfTocEntry
import com.belbelio.app.tts.domain.model.SentenceTimingInfo
import com.belbelio.app.tts.domain.repository.DocumentProcessingProgress
import com.belbelio.app.tts.domain.repository.IDocumentCacheRepository
import com.belbelio.app.tts.domain.repository.IDocumentRepository
import com.belbelio.app.tts.domain.repository.ITTSRepository
import com.belbelio.app.tts.domain.usecase.CheckForExistingMediaUseCase
import com.belbelio.app.tts.domain.usecase.GetCurrentDocumentStateUseCase
import com.belbelio.app.tts.domain.usecase.GetPlaybackStateUseCase
import com.belbelio.app.tts.domain.usecase.LoadAssociatedContentUseCase
import com.belbelio.app.tts.domain.usecase.LoadSentenceTimingUseCase
import com.belbelio.app.tts.domain.usecase.ProcessDocumentUseCase
import com.belbelio.app.tts.domain.usecase.ReleaseMp3PlayerUseCase
import com.belbelio.app.tts.domain.usecase.UpdateDocumentProgressUseCase
import com.belbelio.app.tts.ui.ReaderSelectionBookmark
import applog.Logs
import d2.DebugTrace
import d2.e_2
import java.text.BreakIterator
import java.util.Objects
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import logging.AppLog
import logging.LoggerProvider
import logging.d
import logging.debug
import logging.e
import logging.mark
import logging.trace
import logging.warn
import o7.a_2
import timber.log.Timber

/**
 * The two dispatchers default to Dispatchers.IO and Dispatchers.Default. All text projection,
 * range parsing and sentence counting run on defaultDispatcher, and network and stored-source work
 * runs on ioDispatcher, so injecting other dispatchers moves all of that work together.
 */
@SuppressLint("UnsafeOptInUsageError")
class MainViewModel constructor(
    internal val ttsRepository: ITTSRepository,
    val documentRepository: IDocumentRepository,
    private val documentCacheRepository: IDocumentCacheRepository,
    internal val getCurrentDocumentStateUseCase: GetCurrentDocumentStateUseCase,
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
    val userPreferences: UserPreferences,
    val bookmarkHandler: BookmarkHandler,
    val mediaController: VocaMediaController,
    private val nostrReferenceSource: NostrReferenceSource = NostrRelayClient(),
    // I/O and CPU-bound work use separate dispatchers.
    val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default
) : ViewModel() {

    /**
     * Runs loadDocumentAndProcess. handleLoadDocumentAndInitiateAudioProcessing replaces it on
     * each new request, and the reset and cancel paths cancel it.
     */
    internal var documentImportJob: Job? = null
    /**
     * Holds the job returned by loadWebContent. A new web load cancels it before starting its own.
     */
    internal var webImportJob: Job? = null
    /**
     * Cancelled and cleared by resetStateForNewContent, handleCancelPdfLoading and
     * cancelDocumentProcessing. The reset also joins it, so its work has ended before the reader
     * state is cleared.
     */
    var pageByPageLoadingJob: Job? = null

    // Generation counter for cancellable, suspend-based text-import work. A new
    // request increments this and cancels any in-flight job; a completion only
    // publishes its result if it is still the newest request.
    internal var webImportGeneration = 0L
    /**
     * loadDocumentAndProcess captures this value after its own reset and drops page callbacks,
     * results, errors and the loading-flag reset once it differs. For example, the reset leaves it
     * at 5 and the import captures 5; a cancel then makes it 6, so later page callbacks from that
     * import write nothing.
     */
    internal var documentImportGeneration = 0L
    /**
     * Set when a document load starts and cleared by the reset and by cancelDocumentProcessing.
     * The PDF bookmark path requires it with checkNotNull, and the PDF-cancel path hands it on for
     * a retry.
     */
    var currentActivePdfUri: Uri? = null
    /**
     * True while the user is changing the source text. Submitting, cancelling an edit and
     * resetting for new content all clear it.
     */
    var isEditingSource: Boolean = false
    /**
     * Queue item shown when editing began. handleSubmitInput removes it from the queue before the
     * replacement content is submitted.
     */
    private var editingItemId: String? = null

    // Set by user-initiated source-text mutations so that a pending write for
    // the predecessor document can be abandoned.
    var handoffSourceInvalidated: Boolean = false
    /**
     * Filled by expectLocalTtsProjection from the TTS state's current item id, captured before
     * playTts replaces it.
     */
    var handoffPredecessorItemId: String? = null

    // PDF page captured before a destructive mode change cancels an in-flight
    // PDF load, so the handoff can still resume at the user's position.
    var pendingPdfJumpPage: Int? = null

    /**
     * expectLocalTtsProjection sets this to true only when it is given non-empty expected text.
     * The no-argument calls in the toggle and handleUpdateText paths set it to false.
     */
    var awaitingLocalProjection: Boolean = false
    /**
     * Item id that the next locally started TTS item is expected to carry. It is null whenever the
     * expected text is empty.
     */
    var expectedLocalItemId: String? = null
    /**
     * Cleared by every expectLocalTtsProjection call.
     */
    var locallyOwnedItemId: String? = null
    /**
     * Cleared at each local handoff. cancelSourceEdit sets it to the service's current item id
     * when it restores that item's text.
     */
    var projectedTtsItemId: String? = null

    /**
     * At most one parse runs at a time: updateSentenceTimingsFromText cancels the previous job
     * before it launches the next one.
     */
    private var sentenceTimingJob: Job? = null

    /**
     * Starts with an empty title and ContentType.UNKNOWN. loadDocumentAndProcess replaces it with
     * PDF metadata named after the file, and the toggle paths pass its title to playTts.
     */
    var currentContentMetadata: ContentMetadata =
        ContentMetadata(
            "",
            ContentType.UNKNOWN,
            null,
            null,
            null,
            null,
            null
        )
    /**
     * Set to true only when a document load starts. Every text and paste path sets it back to
     * false.
     */
    internal val _sourceWasDocument = MutableStateFlow(false)
    val sourceWasDocument: StateFlow<Boolean> = _sourceWasDocument.asStateFlow()

    /**
     * Holds the pair (last page added, page count). For example, it reads 3 to 12 after the third
     * of twelve pages arrives, and it is null when no load is in progress or after a cancel or an
     * error.
     */
    internal val _pdfPageLoadingProgress = MutableStateFlow<Pair<Int, Int>?>(null)
    val pdfPageLoadingProgress: StateFlow<Pair<Int, Int>?> = _pdfPageLoadingProgress.asStateFlow()

    /**
     * The count of pages readable from the start. WhileSubscribed(5000) keeps the upstream
     * running for 5 s after the last collector leaves, so a quick resubscribe reuses it instead of
     * restarting it.
     */
    val pdfAvailablePages: StateFlow<Int> = MainViewModelSpecialFlow(documentRepository.pages)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    // Joined page text, rebuilt off the main thread; a newer page list cancels the previous build
    val loadedPdfContinuousText: StateFlow<String> = documentRepository.pages
        .filterNotNull()
        .mapLatest { pages: List<String> ->
            withContext(defaultDispatcher) { loadPdfPagesText(pages) }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")

    /**
     * Emptied by each reset for new content.
     */
    internal val _pdfTableOfContents = MutableStateFlow<List<PdfTocEntry>>(emptyList())
    val pdfTableOfContents: StateFlow<List<PdfTocEntry>> = _pdfTableOfContents.asStateFlow()

    internal val _documentProcessingProgress = MutableStateFlow<DocumentProcessingProgress?>(null)
    val documentProcessingProgress: StateFlow<DocumentProcessingProgress?> =
        _documentProcessingProgress.asStateFlow()

    /**
     * Set to true by handleSharedText and handleUpdateText. Unlike most backing flows it is
     * public, so code outside this class can also write it.
     */
    val _textWasPasted = MutableStateFlow(false)
    val textWasPasted: StateFlow<Boolean> = _textWasPasted.asStateFlow()

    /**
     * Flips to true once, from a coroutine launched in init, and the page, processing and TTS
     * collectors are driven by it.
     */
    private val _isAppInitialized = MutableStateFlow(false)

    /**
     * Set to true when a bookmark's queued item cannot be reused and recoverFromResumeError takes
     * over.
     */
    internal val _isBookmarkResumeInProgress = MutableStateFlow(false)

    internal val _isResumingBookmarkWithSpecificSentence = MutableStateFlow(false)

    /**
     * 0 means no bookmark jump is pending. A positive page, with its sentence index, is consumed
     * by the resume logic.
     */
    internal val _pendingBookmarkTargetSentenceIndex = MutableStateFlow(0)

    /**
     * Zeroed together with the pending sentence index whenever content is reset.
     */
    internal val _pendingBookmarkTargetPageForCollector = MutableStateFlow(0)

    /**
     * Holds the editable source, which for Markdown imports is the raw Markdown while
     * _fullDocumentText holds the projected speech text. editCurrentSource reads it back for
     * Markdown content, and the reset clears it.
     */
    internal val _userInputText = MutableStateFlow("")
    val userInputText: StateFlow<String> = _userInputText.asStateFlow()

    // ──────────────────────────────────────────────────────────────────────────────
    // INTERACTIVE CONTENT IMPORT
    // ──────────────────────────────────────────────────────────────────────────────

    val _importedContentKind = MutableStateFlow(ImportedContentKind.PLAIN_TEXT)
    /**
     * Decides what editCurrentSource restores into the editor: the raw input for MARKDOWN,
     * otherwise the spoken text.
     */
    val importedContentKind: StateFlow<ImportedContentKind> =
        _importedContentKind.asStateFlow()

    // One atomic ownership for every source-text front door; a response is
    // admitted only when its content-affecting fields are still current.
    private val contentIngressGate = ExternalIngressGate()

    /**
     * Serialises handleSetTextAndPlay so that two imports cannot interleave their reset,
     * processing and playTts steps. A caller superseded while it waited for the lock is dropped by
     * the gate check made just after the lock is taken.
     */
    private val directTextImportMutex = Mutex()

    /**
     * Created with no replay and no buffer, so emit waits until every current collector has taken
     * the event, and the event is dropped when nobody is collecting.
     */
    private val _openMp3PickerEvent = MutableSharedFlow<Unit>()
    val openMp3PickerEvent: SharedFlow<Unit> = _openMp3PickerEvent.asSharedFlow()

    // Event to trigger opening the JSON file picker from the UI.
    internal val _openJsonPickerEvent = MutableSharedFlow<Unit>()
    val openJsonPickerEvent: SharedFlow<Unit> = _openJsonPickerEvent.asSharedFlow()

    /**
     * Remembers the MP3 picked first, so that the later JSON pick in handleJsonFileSelectedForPair
     * can pair with it.
     */
    val _selectedMp3UriForPair = MutableStateFlow<Uri?>(null)

    // Finds the JSON timings saved beside a picked MP3.
    private val fileOperationsManager = FileOperationsManager()

    /**
     * Carries every user-facing message, including notices such as "Queued", "Bookmark saved" and
     * the cache-cleared note, not only errors. With no replay, a message emitted while no
     * collector is active is lost.
     */
    internal val _uiError = MutableSharedFlow<String>()
    val uiError: SharedFlow<String> = _uiError.asSharedFlow()

    internal val _returnToReaderEvent = MutableSharedFlow<Unit>()
    val returnToReaderEvent: SharedFlow<Unit> = _returnToReaderEvent.asSharedFlow()

    /**
     * Set back to false by the reset, by cancelDocumentProcessing and by the finally block of the
     * current web import.
     */
    internal val _isWebContentLoading = MutableStateFlow(false)
    val isWebContentLoading: StateFlow<Boolean> = _isWebContentLoading.asStateFlow()

    /**
     * Set only when a fetched page yields non-blank text, and nulled on failure or timeout. The
     * bookmark snapshot reads its URL and title.
     */
    internal val _currentWebContent = MutableStateFlow<WebContent?>(null)
    val currentWebContent: StateFlow<WebContent?> = _currentWebContent.asStateFlow()

    /**
     * Sends handleTogglePlayback down the PDF path. It is also passed to MP3 export and the
     * bookmark snapshot, and the reset clears it.
     */
    internal val _isPdfLiveTtsActive = MutableStateFlow(false)
    val isPdfLiveTtsActive: StateFlow<Boolean> = _isPdfLiveTtsActive.asStateFlow()

    private val _openDocumentPickerEvent = MutableSharedFlow<Unit>()
    val openDocumentPickerEvent: SharedFlow<Unit> = _openDocumentPickerEvent.asSharedFlow()

    /**
     * Shared with the same five-second WhileSubscribed window as the PDF flows, starting from an
     * empty list.
     */
    val bookmarks = bookmarkHandler.getAllBookmarks()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * True while a clear, delete or save of bookmarks runs. Each of those paths resets it in a
     * finally block, so it also returns to false after a failure.
     */
    private val _isLoadingBookmarks = MutableStateFlow(false)
    val isLoadingBookmarks: StateFlow<Boolean> = _isLoadingBookmarks.asStateFlow()

    /**
     * Passed straight through from the document repository.
     */
    val backgroundLoadingProgress = documentRepository.backgroundLoadingProgress

    /**
     * Kotlin runs property initialisers and init blocks in textual order. Properties declared
     * below this block, such as playbackState and _processingStatus, are therefore still
     * unassigned while it runs.
     */
    init {
        Timber.i("MainViewModel : Initializing new ViewModel instance")

        // Collects processing progress for the whole life of viewModelScope.
        viewModelScope.launch {
            processDocumentUseCase.progressFlow.collect(DocumentProgressCollector(this@MainViewModel))
        }

        // Only logs each change of the initialisation flag.
        viewModelScope.launch {
            _isAppInitialized.collect { isInitialized ->
                Timber.i("MIME TYPE DEBUG: isAppInitialized changed to: $isInitialized")
            }
        }

        // Suspends once before setting the flag, so the flag is not set in the middle of the init
        // block.
        viewModelScope.launch {
            yield()

            Timber.i("MusicService : All use cases configured successfully")
            _isAppInitialized.value = true
        }
        // The yield comes before playbackState is read, and playbackState is declared after this
        // init block.
        viewModelScope.launch {
            yield()
            // Observe playback state
            val handler = PlaybackStateHandler(this@MainViewModel)
            // collectLatest cancels the handler still running for an older state when a newer
            // playback state arrives.
            playbackState.collectLatest { handler(it) }
        }

        // The page, processing-status and TTS-state observers start once the flag turns true,
        // which is after construction has finished.
        viewModelScope.launch { _isAppInitialized.collect(PageChangeCollector(this@MainViewModel)) }
        viewModelScope.launch { _isAppInitialized.collect(ProcessingEnabledCollector(this@MainViewModel)) }
        viewModelScope.launch { _isAppInitialized.collect(TtsEnabledCollector(this@MainViewModel)) }

        // Observer l'état d'initialisation
        viewModelScope.launch {
            // Only logs each change of the initialisation flag.
            _isAppInitialized.collect { initialized ->
                Timber.i("🔍 LANGUAGES Initialization state changed: $initialized")
            }
        }

        // Logs once the flag becomes true and ignores the initial false.
        viewModelScope.launch {
            _isAppInitialized.collect { isInitialized ->
                if (isInitialized) {
                    Timber.i("Initialization successful. ViewModel is now active")
                }
            }
        }

    }

    // Use case delegates
    val currentPageText = getCurrentDocumentStateUseCase.currentPageText
    val isPreviousPageAvailable = getCurrentDocumentStateUseCase.isPreviousPageAvailable
    val isNextPageAvailable = getCurrentDocumentStateUseCase.isNextPageAvailable
    val isPaginationEnabled = getCurrentDocumentStateUseCase.isPaginationEnabled
    val lastGeneratedMp3Path = getCurrentDocumentStateUseCase.lastGeneratedMp3Path
    val currentPageNumber = getCurrentDocumentStateUseCase.currentPageNumber
    val totalPages = getCurrentDocumentStateUseCase.totalPages
    /**
     * Values used here are IDLE, LOADING_DOCUMENT, PROCESSING_TEXT, COMPLETED, ERROR and
     * CANCELLED. beginContentReplacement sets PROCESSING_TEXT, and the current import's finally
     * block in handleSetTextAndPlay turns a PROCESSING_TEXT it left behind into IDLE.
     */
    internal val _processingStatus = MutableStateFlow(PdfProcessingStatus.IDLE)
    val processingStatus: StateFlow<PdfProcessingStatus> = _processingStatus.asStateFlow()

    /**
     * The reset clears it unless it is told to keep the processing status; handleSetTextAndPlay
     * asks it to keep the status so that the spinner set by beginContentReplacement survives.
     */
    internal val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    // Playback state mirrored from the repositories, the use case and the media controller
    val ttsStateFlow = ttsRepository.ttsStateFlow
    /**
     * Declared after the init block, which reads it only after a yield.
     */
    val playbackState = getPlaybackStateUseCase.getPlaybackState()
    // App-session-scoped reflection of the live MediaSession state.
    val sessionPlaybackState = mediaController.state
    // Playback queue status
    val playbackQueueState = PlaybackStateBus.queue
    val systemTtsVoices = PlaybackStateBus.voices

    // Flows for the source text editing feature
    private val _isEditingSourceText = MutableStateFlow(false)
    val isEditingSourceText: StateFlow<Boolean> = _isEditingSourceText.asStateFlow()

    // Sentence highlighting state
    val playbackPositionMs = getPlaybackStateUseCase.getPlaybackPositionMs()

    /**
     * Emptied by the reset and by editCurrentSource, and refilled asynchronously by the job that
     * updateSentenceTimingsFromText starts.
     */
    internal val _sentenceTimings = MutableStateFlow<List<SentenceTimingInfo>>(emptyList())
    val sentenceTimings: StateFlow<List<SentenceTimingInfo>> = _sentenceTimings.asStateFlow()

    /**
     * Text the reader shows, and the text the toggle paths replay when no session item exists. For
     * Markdown it is the projected speech text, not the raw source.
     */
    internal val _fullDocumentText = MutableStateFlow("")
    val fullDocumentText: StateFlow<String> = _fullDocumentText.asStateFlow()

    /**
     * Nulled by each reset for new content.
     */
    internal val _highlightedSentenceId = MutableStateFlow<String?>(null)
    val highlightedSentenceId: StateFlow<String?> = _highlightedSentenceId.asStateFlow()

    /**
     * Set through the export coordinator's onExported callback. While it is non-null,
     * handleTogglePlayback controls the MP3 player instead of TTS, unless PDF live TTS is active.
     */
    internal val _currentMp3Uri = MutableStateFlow<Uri?>(null)
    val currentMp3Uri: StateFlow<Uri?> = _currentMp3Uri.asStateFlow()

    /**
     * A single coordinator owns export state, so mp3GenerationProgress and mp3SaveProgress both
     * read from it rather than from this class. Its callbacks write _uiError and _currentMp3Uri,
     * which are both declared above, so they are assigned before the coordinator is built. The
     * progress flows read from mp3Export must stay below this line.
     */
    private val mp3Export = Mp3ExportCoordinator(
        scope = viewModelScope,
        mp3Manager = mP3Manager,
        reportMessage = { _uiError.emit(it) },
        onExported = { uri: Uri -> _currentMp3Uri.value = uri }
    )
    /**
     * Read from the coordinator, which also clears it in its reset called by
     * resetStateForNewContent.
     */
    val mp3GenerationProgress: StateFlow<Mp3GenerationProgress?> = mp3Export.generationProgress

    // Rejects stale sentence-timing results from a superseded
    // startup/document handoff; only the latest request flips the
    // highlighted projection flag.
    internal val sentenceTimingPublicationGate = SentenceTimingPublicationGate()

    /**
     * Paired with projectedTtsItemId. Both are cleared at each local handoff and set together by
     * cancelSourceEdit.
     */
    internal var projectedTtsText: String = ""

    val mp3SaveProgress: StateFlow<FileSaveProgress?> = mp3Export.saveProgress

    // --- Cache Storage UI State ---
    private val _cacheSummary = MutableStateFlow<String?>(null)
    /**
     * Null until refreshCacheSummary first finishes. After that it is either a count and size line
     * or a fallback text.
     */
    val cacheSummary: StateFlow<String?> = _cacheSummary.asStateFlow()

    /**
     * Takes a snapshot of the reader text, whether timings exist and the PDF-live flag at the
     * moment of the call, and hands them to the export coordinator.
     */
    private fun handleGenerateAndSaveMp3(
        context: Context
    ) {
        mp3Export.export(
            context = context,
            documentText = _fullDocumentText.value,
            hasSentenceTimings = _sentenceTimings.value.isNotEmpty(),
            isPdfLiveTtsActive = _isPdfLiveTtsActive.value
        )
    }

    /**
     * Performs no export; it only logs and shows a message asking the user to retry.
     */
    internal fun handleGenerateAndSaveMp3() {
        LoggerProvider.warn("Needs a context to save MP3. Overload called without context.")
        viewModelScope.launch { _uiError.emit("Cannot generate MP3 without proper context. Try again.") }
    }

    /**
     * The ingress generation is claimed on the caller's thread, in call order, before the
     * coroutine is launched. A later action therefore always supersedes an earlier one, however
     * the launched coroutines are scheduled. Actions that do not replace reader content claim
     * nothing and pass null.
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
            runOnAction(replacedContentId, action)
        }
    }

    /**
     * Only GenerateMp3 needs the Context, so it is handled here, synchronously. Every other action
     * goes through the single-argument overload.
     */
    fun onAction(context: Context, action: MainAction) {
        if (action == MainAction.GenerateMp3) {
            handleGenerateAndSaveMp3(context)
        } else {
            onAction(action)
        }
    }

    /**
     * Only the current generation may undo the loading state. A stale request returns without
     * touching it, so it cannot clear the spinner of a newer import.
     */
    private fun abandonContentReplacement(importGeneration: Long) {
        if (!contentIngressGate.isCurrent(importGeneration)) return
        _processingStatus.value = PdfProcessingStatus.IDLE
        _isLoading.value = false
    }

    /**
     * Playback stops before any new content is prepared. Several entry points call this and
     * handleSetTextAndPlay calls it again, which is harmless because it only stops playback and
     * sets the same two values.
     */
    private fun beginContentReplacement() {
        mediaController.stop()
        _processingStatus.value = PdfProcessingStatus.PROCESSING_TEXT
        _isLoading.value = true
    }

    /**
     * Text that looks like Markdown is projected with the user's footnote preference into speech
     * text plus speech runs. Any other text is normalised, then has its soft line wraps joined,
     * and carries no runs of its own.
     */
    private fun classifyAndProject(rawText: String): ProjectedReading = if (MarkdownDocument.looksLikeMarkdown(rawText)) {
        val markdown = markdownPlaybackDocument(rawText, userPreferences.getFootnoteHandling())
        ProjectedReading(
            kind = ImportedContentKind.MARKDOWN,
            text = markdown.speechText,
            speechRuns = markdown.speechRuns,
        )
    } else {
        ProjectedReading(
            kind = ImportedContentKind.PLAIN_TEXT,
            text = SoftWrapRepair.unwrap(PlainTextNormalizer.normalize(rawText)),
        )
    }

    /**
     * Records what the next TTS state from the service should look like before playTts is called.
     * Called with text and an id, it waits for that id; called with no arguments, it expects
     * nothing specific. The predecessor id is read before anything else changes, and the
     * invalidation and ownership marks start clean.
     */
    internal fun expectLocalTtsProjection(
        expectedText: String = "",
        expectedItemId: String? = null,
    ) {
        handoffPredecessorItemId = ttsRepository.ttsStateFlow.value.currentItemId
        projectedTtsItemId = null
        projectedTtsText = ""
        awaitingLocalProjection = expectedText.isNotEmpty()
        expectedLocalItemId = if (expectedText.isEmpty()) null else expectedItemId
        handoffSourceInvalidated = false
        locallyOwnedItemId = null
    }

    /**
     * Only forwards the cache key; which load it stops is decided by the repository.
     */
    internal fun handleCancelBackgroundLoading(cacheKey: String) {
        LoggerProvider.d("User requested cancel of background loading for key: $cacheKey")
        documentRepository.cancelBackgroundLoading(cacheKey)
    }

    /**
     * Also drops the loading flag, because the export coordinator does not own _isLoading.
     */
    internal fun handleCancelMp3Generation() { mp3Export.cancel(); _isLoading.value = false }

    /**
     * The generation is bumped before anything is cancelled, so page callbacks from the running
     * import stop writing at once. The URI and page job are captured before the fields are nulled,
     * because the suspend overload needs them to finish retiring the job and to retry the
     * document.
     */
    internal fun handleCancelPdfLoading() {
        LoggerProvider.d("User requested cancel of preferred PDF loading")

        documentImportGeneration++
        val currentGeneration = documentImportGeneration

        val uriToRetry = currentActivePdfUri
        val preferredJob = documentImportJob
        preferredJob?.cancel()
        documentImportJob = null

        val pageJob = pageByPageLoadingJob
        pageJob?.cancel()
        pageByPageLoadingJob = null

        // Also cancel the use case tracking
        processDocumentUseCase.cancelProcessing()

        // Clear the loading state
        _pdfPageLoadingProgress.value = null

        viewModelScope.launch {
            handleCancelPdfLoading(
                retiringPdfJob = pageJob,
                cancelGeneration = currentGeneration,
                activeUri = uriToRetry,
            )
        }
    }

    /**
     * A Result failure and a thrown exception both end in the same message shape, and the finally
     * block always drops the loading flag.
     */
    internal fun handleClearAllBookmarks() {
        LoggerProvider.d("Clearing all bookmarks")
        viewModelScope.launch {
            try {
                _isLoadingBookmarks.value = true
                bookmarkHandler.clearAllBookmarks().fold(
                    onSuccess = {
                        LoggerProvider.d("All bookmarks cleared")
                    },
                    onFailure = { error ->
                        LoggerProvider.e("Failed to clear bookmarks")
                        _uiError.emit("Error clearing bookmarks: ${error.message}")
                    }
                )
            } catch (e: Exception) {
                LoggerProvider.e("Error clearing bookmarks")
                _uiError.emit("Error clearing bookmarks: ${e.message}")
            } finally {
                _isLoadingBookmarks.value = false
            }
        }
    }

    /**
     * Clearing is refused while any repository background job, document import or page-by-page
     * load is active, and the user is told to finish or cancel it. After a clear the summary is
     * refreshed before the confirmation message is sent.
     */
    internal fun handleClearDocumentCache() {
        LoggerProvider.d("Clearing disk document cache")
        viewModelScope.launch {
            try {
                val hasActiveLoading =
                    documentRepository.getActiveBackgroundJobs().isNotEmpty() ||
                        documentImportJob?.isActive == true ||
                        pageByPageLoadingJob?.isActive == true

                if (hasActiveLoading) {
                    _uiError.emit("A document is still loading. Finish or cancel it before clearing the cache.")
                } else {
                    documentCacheRepository.clearAllCache()
                    refreshCacheSummary()
                    _uiError.emit("Document cache cleared. Current reading and queue items were kept.")
                }
            } catch (e: Exception) {
                LoggerProvider.e("Error clearing document cache")
                _uiError.emit("Error clearing document cache: ${e.message}")
            }
        }
    }

    /**
     * Deletes by id, so a bookmark already removed elsewhere goes through the same Result path.
     * Failure is reported but not retried.
     */
    internal fun handleDeleteBookmark(bookmark: Bookmark) {
        LoggerProvider.d("Deleting bookmark: ${bookmark.title}")
        viewModelScope.launch {
            try {
                _isLoadingBookmarks.value = true


                bookmarkHandler.deleteBookmark(bookmark.id).fold(
                    onSuccess = {
                        LoggerProvider.d("Bookmark deleted successfully: ${bookmark.title}")

                    },
                    onFailure = { error ->
                        LoggerProvider.e("Failed to delete bookmark")
                        _uiError.emit("Error deleting bookmark: ${error.message}")
                    }
                )
            } catch (e: Exception) {
                LoggerProvider.e("Error deleting bookmark")
                _uiError.emit("Error deleting bookmark: ${e.message}")
            } finally {
                _isLoadingBookmarks.value = false
            }
        }
    }

    /**
     * The MARKDOWN and plain branches differ only in the builder they call, and both run on
     * defaultDispatcher. A blank projection abandons the replacement and shows an error instead of
     * playing. The raw source becomes the reader source only for Markdown.
     */
    internal suspend fun handleImportedText(action: MainAction.ProcessImportedText, importGeneration: Long) {
        beginContentReplacement()
        val projected = if (action.kind == ImportedContentKind.MARKDOWN) {
            withContext(defaultDispatcher) { buildMarkdownProjectedReading(action) }
        } else {
            withContext(defaultDispatcher) { buildPlainProjectedReading(action) }
        }
        // A newer import may have taken over while the text was being projected.
        if (!contentIngressGate.isCurrent(importGeneration)) return
        if (!projected.text.isBlank()) {
            _importedContentKind.value = action.kind
            handleSetTextAndPlay(
                projected.text,
                action.source,
                speechRuns = projected.speechRuns,
                readerSource = if (action.kind == ImportedContentKind.MARKDOWN) action.source else "",
                readerKind = action.kind,
                importGeneration = importGeneration
            )
            return
        }
        abandonContentReplacement(importGeneration)
        _uiError.emit("This content contains no readable text.")
    }

    /**
     * The MP3 half was stored by handleMp3FileSelectedForPair. If it is missing, the pairing stops
     * and the user is asked to start again.
     */
    internal fun handleJsonFileSelectedForPair(jsonUri: Uri) {
        val mp3Uri = _selectedMp3UriForPair.value
        Timber.d("JSON file selected for pair: $jsonUri")
        Timber.d("MP3 file selected for pair: $mp3Uri")
        if (mp3Uri != null) {
            viewModelScope.launch {
                loadJsonAndMp3Pair(jsonUri, mp3Uri)
            }
        } else {
            Timber.e("MP3 file selection for pair is missing")
            viewModelScope.launch {
                _uiError.emit("Error: MP3 file selection was lost. Please try again.")
            }
        }
    }

    /**
     * The MP3 URI is stored first, so that a JSON file picked by hand later can still pair with
     * it. A JSON name embedded in the MP3 is searched for by name and loaded directly when found.
     * A missing name, a failed search or unreadable metadata all end in a prompt to pick the JSON
     * file.
     */
    internal fun handleMp3FileSelectedForPair(mp3Uri: Uri) {
        viewModelScope.launch {
            Timber.d("Handling Mp3FileSelectedForPair: $mp3Uri")
            _selectedMp3UriForPair.value = mp3Uri

            fileOperationsManager.fileMetadataProvider.getJsonFileNameForMp3(mp3Uri).onSuccess { jsonFileName ->
                val jsonUri = jsonFileName?.let { fileOperationsManager.fileMetadataProvider.searchForFileByName(it).getOrNull() }
                if (jsonUri != null) {
                    Timber.d("Found paired JSON by embedded name. Applying directly.")
                    loadJsonAndMp3Pair(jsonUri, mp3Uri)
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

    /**
     * Three checks run in order: the page is within 1..total, its text has arrived, and PDF
     * processing no longer requires completion. When total is 0, every number fails the first
     * check and the message reads "1 to 0". A page that fails the last check is parked in
     * pendingPdfJumpPage instead of being opened.
     */
    internal suspend fun handleJumpToPage(pageNumber: Int) {
        val total = totalPages.value
        if (pageNumber !in 1..total) {
            viewModelScope.launch {
                _uiError.emit("Enter a page from 1 to $total.")
            }
            return
        }
        // Pages are stored from index 0, so page n is read at index n - 1. A blank entry counts as
        // still loading.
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
            pendingPdfJumpPage = pageNumber
            _uiError.emit("Page $pageNumber will open when PDF loading finishes.")
            return
        }
        // The document's page moves first, then playback seeks to the sentence where that page
        // starts.
        updateDocumentProgressUseCase.goToPage(pageNumber)
        val pages = documentRepository.pages.value
        val fullText = _fullDocumentText.value
        // Sentence ranges come from the live TTS state. When that has none yet, they are parsed
        // from the reader text off the main thread.
        val sentences = ttsStateFlow.value.sentences.ifEmpty { withContext(defaultDispatcher) { parseJumpRanges(fullText) } }
        val footnoteHandling = userPreferences.getFootnoteHandling()
        // Maps the chosen page to a sentence index within the continuous text, using the same
        // footnote handling that the playback projection uses.
        val targetIndex = withContext(defaultDispatcher) {
            projectTargetSentence(
                pages = pages,
                pageNumber = pageNumber,
                footnoteHandling = footnoteHandling,
                continuousText = fullText,
                ranges = sentences
            )
        }
        mediaController.seekToSentence(targetIndex)
        Timber.d("Navigated to page %d of %d", pageNumber, total)
    }

    internal fun handleLoadBookmarks() {
        Timber.d("Loading bookmarks...")
    }

    /**
     * The file name is the URI's last path segment, or the whole URI string when there is none.
     * The previous job is cancelled without waiting; the new job's own reset bumps the generation,
     * so the old job's later writes are dropped.
     */
    internal fun handleLoadDocumentAndInitiateAudioProcessing(uri: Uri) {
        val fileName = uri.lastPathSegment ?: uri.toString()
        Timber.d("handleLoadDocumentAndInitiateAudioProcessing called for: $fileName")
        documentImportJob?.cancel()
        documentImportJob = viewModelScope.launch {
            loadDocumentAndProcess(uri, fileName)
        }
    }

    /**
     * Opens the document page by page, then hands the whole text to loadDocumentAudio, which
     * plays it. A failure of the current import is reported with loadErrorMessage.
     */
    internal suspend fun loadDocumentAndProcess(uri: Uri, fileName: String) {
        // preserveDocumentImport is needed because this call runs inside documentImportJob itself.
        // Cancelling and joining that job here would cancel the import that is doing the reset.
        resetStateForNewContent(preserveDocumentImport = true)
        // Read after the reset, which has just bumped the counter, so it identifies this import
        // alone.
        val importGeneration = documentImportGeneration
        currentActivePdfUri = uri
        _sourceWasDocument.value = true
        _isLoading.value = true
        _processingStatus.value = PdfProcessingStatus.LOADING_DOCUMENT
        currentContentMetadata = ContentMetadata(fileName, ContentType.PDF, null, null, fileName, null, null)
        try {
            // Keyed after the reset (which clears the key), so each added page reaches the cache.
            documentRepository.keyDocumentForCache(uri)
            // Each page callback writes only while this import is still current. It adds the page
            // to the repository and updates progress, for example 4 to 10 after the fourth page.
            val document = processDocumentUseCase.processDocumentPageByPage(uri.toString()) { pageNumber, pageText, pageCount ->
                // The processor counts pages from 1.
                if (documentImportGeneration == importGeneration) {
                    documentRepository.addPageIncrementally(pageNumber, pageText, pageCount)
                    _pdfPageLoadingProgress.value = pageNumber to pageCount
                }
            }
            // A result finished after a cancel or a newer import is discarded without touching any
            // state.
            if (documentImportGeneration != importGeneration) return
            documentRepository.completeIncrementalLoading(document)
            val footnoteHandling = userPreferences.getFootnoteHandling()
            // Two texts are kept. The playback text is projected with the footnote preference and
            // split into sentence ranges, while getText() supplies the continuous reader text.
            val playbackText = document.getPlaybackText()
            val projectedPlaybackText = withContext(defaultDispatcher) {
                projectPdfPlaybackText(playbackText, footnoteHandling)
            }
            val ranges = withContext(defaultDispatcher) { parseProjectedRanges(projectedPlaybackText) }
            loadDocumentAudio(
                importGeneration = importGeneration,
                uri = uri,
                fullProcessedDocument = document,
                continuousText = document.getText(),
                projectedPlaybackText = projectedPlaybackText,
                playbackText = playbackText,
                fileName = fileName,
                footnoteHandling = footnoteHandling,
                completedSentenceRanges = ranges
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine ends as cancelled instead of reaching the
            // generic handler and being reported as a load error.
            throw e
        } catch (e: Exception) {
            if (documentImportGeneration == importGeneration) {
                _processingStatus.value = PdfProcessingStatus.ERROR
                _pdfPageLoadingProgress.value = null
                _uiError.emit(loadErrorMessage(e))
            }
        } finally {
            // Only the current import clears the loading flag; a stale one would otherwise hide
            // the spinner of its successor.
            if (documentImportGeneration == importGeneration) _isLoading.value = false
        }
    }

    /**
     * Falls back to "Unknown error" when the exception has no localised message.
     */
    private fun loadErrorMessage(error: Throwable): String =
        "Error loading document: ${error.localizedMessage ?: "Unknown error"}"

    /**
     * Clamped to the last page. On page 12 of 12 the target stays 12, so the call seeks back to
     * the start of that same page.
     */
    internal suspend fun handleNextPage() {
        Timber.d("Moving to next page")
        handleJumpToPage((currentPageNumber.value + 1).coerceAtMost(totalPages.value))
    }

    internal fun handleNextSentence() {
        mediaController.next()
    }

    /**
     * Clamped to 1, so on page 1 the call seeks back to the start of page 1.
     */
    internal suspend fun handlePreviousPage() {
        Timber.d("Moving to previous page")
        handleJumpToPage((currentPageNumber.value - 1).coerceAtLeast(1))
    }

    internal fun handlePreviousSentence() {
        mediaController.previous()
    }

    /**
     * The bookmarked queue item is reused only when the resume policy accepts its revision and the
     * live session timeline contains that media id. Playback then jumps to the saved sentence.
     * Otherwise the resume flag is raised and recovery runs, unpausing only if the bookmark's item
     * is the one playing now.
     */
    internal fun handleResumeFromBookmark(bookmark: Bookmark) {
        Timber.d("Resuming from bookmark: type=%s, page=%s, sentence=%s", bookmark.type, bookmark.pageNumber, bookmark.sentenceIndex)

        val queuedItem = PlaybackStateBus.queue.value.queue.firstOrNull { it.id == bookmark.sourceItemId }
        // The queued item is only reused when its revision still matches and the session timeline contains it.
        val sourceItemId = bookmark.sourceItemId?.takeIf { bookmarkSourceId ->
            BookmarkResumePolicy.canSelectQueuedItem(
                bookmarkItemId = bookmark.sourceItemId,
                bookmarkRevision = bookmark.contentRevision,
                queuedItemId = queuedItem?.id,
                queuedRevision = queuedItem?.let { ContentRevision.forItem(it) }.orEmpty()
            ) && sessionPlaybackState.value.timeline.any { it.mediaId == bookmarkSourceId }
        }
        if (sourceItemId != null) {
            mediaController.selectQueueItem(sourceItemId)
            mediaController.seekToSentence(bookmark.sentenceIndex)
            return
        }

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

    /**
     * Whether the bookmark's item is the one the session is playing now.
     */
    private val Bookmark.isPlaying: Boolean
        get() = sourceItemId != null && sourceItemId == sessionPlaybackState.value.currentMediaId &&
            sessionPlaybackState.value.isPlaying

    /**
     * Reports why a bookmark could not be resumed, leaves the resume state, and continues
     * playback when asked.
     */
    internal suspend fun recoverFromResumeError(uri: Uri?, message: String, shouldUnpause: Boolean) {
        // The message is sent first, then the resume state is reset, and only then, if asked, is
        // playback of the current item resumed.
        Timber.w("Bookmark resume failed for %s", uri)
        _uiError.emit(message)
        ResetBookmarkResumeState(this)()
        if (shouldUnpause) resumeRecoveryForCurrentSurface()
    }

    /**
     * Ends a bookmark resume on whatever the reader now shows: the resume flags are cleared and a
     * paused session item plays on.
     */
    internal suspend fun resumeRecoveryForCurrentSurface() {
        // Play is issued only when the session has a current item and it is not already playing.
        // An empty session stays idle.
        ResetBookmarkResumeState(this)()
        if (sessionPlaybackState.value.currentMediaId != null && !sessionPlaybackState.value.isPlaying) {
            mediaController.play()
        }
    }

    /**
     * Everything the bookmark depends on is captured in one snapshot before any suspension. A
     * selection whose text no longer equals the snapshot's prepared text is rejected, because the
     * reading changed under it. The target type then decides which handler call creates the
     * bookmark, and a second save enriches it with an excerpt, a page label, the media id and the
     * content revision.
     */
    internal fun handleSaveCurrentBookmark(selection: ReaderSelectionBookmark? = null) {
        viewModelScope.launch {
            _isLoadingBookmarks.value = true
            try {
                val queueState = PlaybackStateBus.queue.value
                val currentItem = queueState.currentItem
                val ttsState = ttsStateFlow.value
                val currentWebContent = _currentWebContent.value
                // Prefers the queue's current item and falls back to the session's current media
                // id. This id is stored on the bookmark and is what handleResumeFromBookmark later
                // matches against the queue.
                val expectedMediaId = currentItem?.id ?: sessionPlaybackState.value.currentMediaId
                val snapshot = BookmarkSourceSnapshot(
                    queueItemId = currentItem?.id,
                    queueItemKind = currentItem?.kind,
                    queueItemSource = currentItem?.source.orEmpty(),
                    serviceItemId = ttsState.currentItemId,
                    serviceText = ttsState.currentText,
                    readerText = _fullDocumentText.value,
                    sentenceIndex = selection?.sentenceIndex ?: queueState.sentenceIndex,
                    isPdfLiveTtsActive = _isPdfLiveTtsActive.value,
                    hasPdfUri = currentActivePdfUri != null,
                    webUrl = currentWebContent?.url,
                    webTitle = currentWebContent?.title
                )
                val preparedText = snapshot.text
                if (selection != null && selection.text != preparedText) {
                    _uiError.emit("Reading changed before the bookmark was saved. Try again.")
                    return@launch
                }
                // The service's sentences are used only when the service is playing the same item
                // as the queue and it has sentences. Otherwise null is passed and the helpers work
                // from the prepared text.
                val activeSentences = ttsState.sentences.takeIf { snapshot.serviceMatchesQueueItem && it.isNotEmpty() }
                // Empty when there is no current queue item, so such a bookmark carries no
                // revision to compare on resume.
                val contentRevision = currentItem?.let(ContentRevision::forItem).orEmpty()
                val target = bookmarkTargetFor(snapshot)
                val bookmarkResult = when (target) {
                    BookmarkTarget.Nothing -> {
                        _uiError.emit("No content available to bookmark")
                        return@launch
                    }
                    BookmarkTarget.Pdf -> {
                        // The PDF page and page-local sentence index are computed off the main
                        // thread from the prepared text.
                        val pdfCursor = withContext(defaultDispatcher) {
                            handleSaveCurrentBookmarkCursor(preparedText, activeSentences, snapshot)
                        }
                        // Checked again after that computation, because the current item can
                        // change while it runs. A mismatch aborts without saving.
                        val currentMediaId = PlaybackStateBus.queue.value.currentItem?.id
                            ?: sessionPlaybackState.value.currentMediaId
                        if (currentMediaId != expectedMediaId) {
                            _uiError.emit("Reading changed before the bookmark was saved. Try again.")
                            return@launch
                        }
                        bookmarkHandler.savePdfBookmark(
                            uri = checkNotNull(currentActivePdfUri),
                            sentenceIndex = pdfCursor.localSentenceIndex,
                            pageNumber = pdfCursor.pageNumber
                        )
                    }
                    is BookmarkTarget.Web -> bookmarkHandler.saveWebBookmark(
                        url = target.url,
                        title = target.title,
                        sentenceIndex = snapshot.safeSentenceIndex
                    )
                    is BookmarkTarget.Text -> bookmarkHandler.saveTextBookmark(
                        textContent = target.content,
                        title = selection?.excerpt?.take(80) ?: "Shared Text",
                        sentenceIndex = snapshot.safeSentenceIndex
                    )
                }

                // The first save returns the new bookmark. Its enrichment is then saved
                // separately, and a failure of that second save is reported to the user only for
                // selection bookmarks.
                bookmarkResult.fold(
                    onSuccess = { bookmark ->
                        // Without a selected excerpt, derive one from the prepared text.
                        val selectedExcerpt = selection?.excerpt ?: withContext(defaultDispatcher) {
                            handleSaveCurrentBookmarkExcerpt(preparedText, activeSentences, snapshot)
                        }
                        val enrichedBookmark = bookmark.copy(
                            textContent = if (bookmark.type == BookmarkType.TEXT) null else bookmark.textContent,
                            excerpt = selectedExcerpt,
                            structuralContext = bookmark.pageNumber?.let { page -> "Page $page" },
                            sourceItemId = expectedMediaId,
                            contentRevision = contentRevision,
                            updatedAt = System.currentTimeMillis()
                        )
                        bookmarkHandler.saveBookmark(enrichedBookmark)
                            .onSuccess {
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
                // Rethrown so that cancellation is not shown as a save error. The finally block
                // still drops the loading flag.
                throw e
            } catch (e: Exception) {
                LoggerProvider.logger.logError()
                _uiError.emit("Error saving bookmark: ${e.message}")
            } finally {
                _isLoadingBookmarks.value = false
            }
        }
    }

    // ---------------------------------------------------------------------------
    // Media pair mode handlers
    // ---------------------------------------------------------------------------

    internal fun handleSeekMp3(positionMs: Long) {
        // A seek failure is only logged. The player keeps its previous position and no message
        // reaches the user.
        AppLog.debug()
        try {
            mP3Manager.seekTo(positionMs)
        } catch (e: Exception) { AppLog.error() }
    }

    /**
     * Main.immediate runs the emit at once when the caller is already on the main thread. With no
     * collector, the picker event is dropped.
     */
    internal fun handleSelectMediaPair() {
        AppLog.debug()
        viewModelScope.launch(Dispatchers.Main.immediate) {
            viewModelScope
            AppLog.debug()
            try {
                _openMp3PickerEvent.emit(Unit)
                AppLog.debug()
            } catch (e: Exception) { AppLog.error() }
        }
    }

    /**
     * When no generation is passed, the default argument claims a new one at call time, so a
     * direct call supersedes any running import. The import paths pass the generation they already
     * hold. The gate is checked again after taking the lock, after the reset, after processing and
     * after the sentence count, because each of those steps suspends.
     */
    internal suspend fun handleSetTextAndPlay(
        text: String,
        editableSource: String? = null,
        startSentence: Int = 0,
        speechRuns: List<SpeechRun> = emptyList(),
        readerSource: String = "",
        readerKind: ImportedContentKind? = null,
        importGeneration: Long = contentIngressGate.begin(),
    ) {
        directTextImportMutex.withLock {
            // A newer import has superseded this one.
            if (!contentIngressGate.isCurrent(importGeneration)) return
            DebugTrace.debug()
            // Blank text gives up the replacement with a message, and nothing is reset or stopped
            // beyond the abandon step.
            if (text.isBlank()) {
                DebugTrace.warn()
                abandonContentReplacement(importGeneration)
                _uiError.emit("This content contains no readable text.")
                return
            }
            beginContentReplacement()
            try {
                val previousKind = _importedContentKind.value
                // Keeping the processing status preserves the PROCESSING_TEXT state and loading
                // flag set just above, so the spinner does not flicker while the content is
                // replaced.
                resetStateForNewContent(preserveProcessingStatus = true)
                if (!contentIngressGate.isCurrent(importGeneration)) return
                // With an editable source, the kind the caller set before this call is kept.
                // Without one, the content is treated as plain text.
                if (editableSource != null) {
                    _userInputText.value = editableSource
                    _importedContentKind.value = previousKind
                } else {
                    _importedContentKind.value = ImportedContentKind.PLAIN_TEXT
                }
                _sourceWasDocument.value = false
                try {
                    // The processed document's first page is what the current-page flow shows; it is
                    // read from the result, as that flow catches up only later.
                    val processed = processDocumentUseCase.processText(text)
                    if (!contentIngressGate.isCurrent(importGeneration)) return
                    // Only the first processed page is played and shown. If it is missing or
                    // blank, the status becomes COMPLETED and nothing plays.
                    val pageText: String? = processed.pages.firstOrNull()
                    if (pageText.isNullOrBlank()) {
                        DebugTrace.warn(*emptyArray<Any?>())
                        _processingStatus.value = PdfProcessingStatus.COMPLETED
                        return
                    }
                    _fullDocumentText.value = pageText
                    updateSentenceTimingsFromText(pageText)
                    // Sentences are counted only for a positive start. For example, startSentence
                    // 7 on text of five sentences hands 7 and 5 to boundedStartSentence, which
                    // settles the start index; a start of 0 skips the count.
                    val boundedStart = if (startSentence > 0) {
                        val sentenceCount = withContext(defaultDispatcher) {
                            val iterator = BreakIterator.getSentenceInstance()
                            iterator.setText(pageText)
                            var count = 0
                            while (iterator.next() != BreakIterator.DONE) {
                                count++
                            }
                            count
                        }
                        if (!contentIngressGate.isCurrent(importGeneration)) return
                        boundedStartSentence(startSentence, sentenceCount)
                    } else {
                        0
                    }
                    // A fresh random item id is registered with expectLocalTtsProjection before
                    // playTts, so the service state that follows can be recognised as this local
                    // item.
                    val itemId = UUID.randomUUID().toString()
                    expectLocalTtsProjection(pageText, itemId)
                    mediaController.playTts(
                        pageText,
                        boundedStart,
                        speechRuns = validatedSpeechRuns(pageText, speechRuns),
                        itemId = itemId,
                        readerSource = readerSource,
                        readerKind = readerKind?.name ?: "",
                    )
                    _processingStatus.value = PdfProcessingStatus.COMPLETED
                } catch (e: Exception) {
                    DebugTrace.error()
                    _processingStatus.value = PdfProcessingStatus.ERROR
                }
            } finally {
                // The loading flag always drops here. The status is settled only by the current
                // import, and only if it is still PROCESSING_TEXT, so COMPLETED and ERROR are left
                // alone.
                _isLoading.value = false
                // Only the current import may settle a status it left in progress.
                if (contentIngressGate.isCurrent(importGeneration) &&
                    _processingStatus.value == PdfProcessingStatus.PROCESSING_TEXT
                ) {
                    _processingStatus.value = PdfProcessingStatus.IDLE
                }
            }
        }
    }

    /**
     * The fetch result is handed on as a MARKDOWN import under the same generation. Cancellation
     * is rethrown. Any other failure of a current request abandons the replacement and shows the
     * error's message, or a generic message when that is blank.
     */
    internal suspend fun handleSharedNostrReference(reference: NostrReference, importGeneration: Long) {
        beginContentReplacement()
        val entry = try {
            nostrReferenceSource.fetchReference(reference)
        } catch (expected: CancellationException) {
            throw expected
        } catch (error: Throwable) {
            if (contentIngressGate.isCurrent(importGeneration)) {
                abandonContentReplacement(importGeneration)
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

    /**
     * Shared text is projected off the main thread and flagged as pasted. The untouched source
     * becomes the editable source and, for Markdown, the reader source as well.
     */
    internal suspend fun handleSharedText(source: String, importGeneration: Long) {
        beginContentReplacement()
        val reading = withContext(defaultDispatcher) {
            classifyAndProject(source)
        }
        if (!contentIngressGate.isCurrent(importGeneration)) return
        _importedContentKind.value = reading.kind
        _textWasPasted.value = true
        handleSetTextAndPlay(
            text = reading.text,
            editableSource = source,
            speechRuns = reading.speechRuns,
            readerSource = if (reading.kind == ImportedContentKind.MARKDOWN) source else "",
            readerKind = reading.kind,
            importGeneration = importGeneration,
        )
    }

    internal fun handleStopPlayback() {
        a_2.a.q()
        mediaController.stop()
    }

    /**
     * Blank input is ignored without a message. The trimmed text decides the route: a Nostr
     * reference first, then a web URL, then plain or Markdown text. The projection itself uses the
     * untrimmed input, so surrounding spaces stay in the editable source.
     */
    internal suspend fun handleSubmitInput(importGeneration: Long) {
        val projectionSource = _userInputText.value
        val trimmed = projectionSource.trim()
        if (trimmed.isBlank()) {
            return
        }

        isEditingSource = false

        // When editing, the old queue item and its page text are removed before the replacement
        // content is submitted, so a failed replacement leaves the typed input submittable.
        if (_isEditingSourceText.value) {
            // The edited item and its page text are removed before the replacement is fetched. If
            // fetching fails, the typed input is still in the editor.
            editingItemId?.let { mediaController.removeQueueItem(it) }
            editingItemId = null
            _isEditingSourceText.value = false
            documentRepository.clearDocumentState()
        }

        val nostrReference = SharedContentClassifier.nostrReference(trimmed)
        if (nostrReference != null) {
            handleSharedNostrReference(nostrReference, importGeneration)
            return
        }

        if (SharedContentClassifier.isWebUrl(trimmed)) {
            if (!contentIngressGate.isCurrent(importGeneration)) return
            // The URL load runs under this generation, so a newer ingress drops its results.
            loadWebContent(SharedContentClassifier.normalizeWebUrl(trimmed), contentGeneration = importGeneration)
            return
        }

        val reading = withContext(defaultDispatcher) {
            classifyAndProject(projectionSource)
        }
        if (!contentIngressGate.isCurrent(importGeneration)) return
        _importedContentKind.value = reading.kind
        handleSetTextAndPlay(
            text = reading.text,
            editableSource = projectionSource,
            speechRuns = reading.speechRuns,
            readerSource = if (reading.kind == ImportedContentKind.MARKDOWN) projectionSource else "",
            readerKind = reading.kind,
            importGeneration = importGeneration,
        )
    }

    /**
     * Three paths are chosen in order. PDF live TTS comes first; with an MP3 loaded, the MP3
     * player is controlled; otherwise TTS is toggled. Where no session item exists, TTS starts
     * over the reader text from the last sentence index, and a negative index becomes 0.
     */
    internal fun handleTogglePlayback() {
        a_2.a.q()
        viewModelScope.launch {
            // ── PDF live TTS path ─────────────────────────────────────────────
            if (_isPdfLiveTtsActive.value) {
                val fullText = _fullDocumentText.value
                // With no reader text there is nothing to start, so the toggle does nothing.
                if (fullText.isBlank()) {
                    a_2.a.E()
                    return@launch
                }

                val sessionState = this@MainViewModel.sessionPlaybackState.value
                val ttsSnapshot = ttsStateFlow.value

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
                // Playing pauses and paused resumes. Any other state starts the selected MP3 again
                // from the player's start.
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
                // A blank reader also goes to togglePlayPause instead of starting TTS on empty
                // text.
                if (sessionState.currentMediaId != null || _fullDocumentText.value.isBlank()) {
                    mediaController.togglePlayPause()
                } else {
                    val startIndex = if (ttsSnapshot.currentSentenceIndex >= 0) ttsSnapshot.currentSentenceIndex else 0
                    expectLocalTtsProjection()
                    mediaController.playTts(_fullDocumentText.value, startIndex, currentContentMetadata.title)
                }
            }
        }
    }

    /**
     * Emitted on Main.immediate, like the MP3 picker. The event is dropped when no collector is
     * active.
     */
    internal fun handleTriggerDocumentPicker() {
        e_2.q()
        viewModelScope.launch(Dispatchers.Main.immediate) {
            e_2.q()
            try {
                _openDocumentPickerEvent.emit(Unit)
                e_2.q()
            } catch (e: Exception) {
                e_2.u()
            }
        }
    }

    /**
     * Marks the source as being edited and mirrors each keystroke to the media controller.
     */
    internal suspend fun handleUpdateInputText(text: String) {
        isEditingSource = true
        _userInputText.value = text
        mediaController.updateEditableSource(text)
    }

    /**
     * This path uses neither the ingress gate nor the import mutex. It resets, processes the text
     * and plays its first page, or ends in ERROR when the processed page is missing or blank or
     * processing throws.
     */
    internal fun handleUpdateText(text: String) {
        e_2.q()
        viewModelScope.launch {
            resetStateForNewContent()
            _sourceWasDocument.value = false
            _textWasPasted.value = true
            _userInputText.value = text
            _isLoading.value = true
            _processingStatus.value = PdfProcessingStatus.PROCESSING_TEXT

            try {
                try {
                    val processed = processDocumentUseCase.processText(text)
                    // Plays the first page of the processed document, not the raw input; a null or
                    // blank result ends in ERROR without playback.
                    val textToPlay = processed.pages.firstOrNull()
                    if (!textToPlay.isNullOrBlank()) {
                        _fullDocumentText.value = textToPlay
                        updateSentenceTimingsFromText(textToPlay)
                        expectLocalTtsProjection()
                        mediaController.playTts(textToPlay, 0)
                        _processingStatus.value = PdfProcessingStatus.COMPLETED
                        e_2.q()
                    } else {
                        e_2.E()
                        _processingStatus.value = PdfProcessingStatus.ERROR
                    }
                } catch (e: Exception) {
                    e_2.u()
                    _processingStatus.value = PdfProcessingStatus.ERROR
                }
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * The gate is invalidated before the job is cancelled, so a result the job already computed is
     * rejected even if it is published before the cancellation lands.
     */
    internal fun invalidateSentenceTimingParse() {
        sentenceTimingPublicationGate.invalidate()
        sentenceTimingJob?.cancel()
        sentenceTimingJob = null
    }

    /**
     * Always reports PLAIN_TEXT. The text is normalised but, unlike classifyAndProject, its soft
     * wraps are not joined.
     */
    internal fun projectWebArticle(source: String): Pair<ImportedContentKind, String> {
        val kind = ImportedContentKind.PLAIN_TEXT
        return Pair(kind, PlainTextNormalizer.normalize(source))
    }

    // --- Private Helfer ---
    internal suspend fun resetStateForNewContent(
        preserveWebImport: Boolean = false,
        preserveDocumentImport: Boolean = false,
        preserveProcessingStatus: Boolean = false
    ) {
        e_2.q()

        // Always bumped, even when the document import is preserved, because
        // loadDocumentAndProcess reads the counter after this reset.
        documentImportGeneration++
        if (!preserveWebImport) {
            // The counter is bumped before the join, so the old web job's finally block sees
            // itself as stale and writes nothing while it finishes.
            webImportGeneration++
            webImportJob?.cancelAndJoin()
            webImportJob = null
            _isWebContentLoading.value = false
        }
        if (!preserveDocumentImport) {
            documentImportJob?.cancelAndJoin()
            documentImportJob = null
        }
        // Page-by-page loading is never preserved; it is always cancelled and joined.
        pageByPageLoadingJob?.cancelAndJoin()
        pageByPageLoadingJob = null
        invalidateSentenceTimingParse()
        processDocumentUseCase.cancelProcessing()

        isEditingSource = false
        // Every playback engine is stopped and the repository's document is cleared before the
        // flows are emptied.
        mediaController.stop()
        ttsManager.stopSpeech()
        mP3Manager.stopMp3()
        documentRepository.clearDocumentState()

        // Skipped when the caller is handing over to a new import that has already set its own
        // status and loading flag.
        if (!preserveProcessingStatus) {
            _processingStatus.value = PdfProcessingStatus.IDLE
            _isLoading.value = false
        }
        _sentenceTimings.value = emptyList()
        _fullDocumentText.value = ""
        _highlightedSentenceId.value = null
        _currentMp3Uri.value = null
        // Clears the export coordinator's progress together with the MP3 URI above.
        mp3Export.reset()
        _userInputText.value = ""
        _pdfPageLoadingProgress.value = null
        _pdfTableOfContents.value = emptyList()
        pendingPdfJumpPage = null
        _currentWebContent.value = null
        _isPdfLiveTtsActive.value = false
        currentActivePdfUri = null

        // Bookmark-Zustand für neuen Inhalt zurücksetzen
        _isResumingBookmarkWithSpecificSentence.value = false
        // Zero means no bookmark jump is pending.
        _pendingBookmarkTargetSentenceIndex.value = 0
        _pendingBookmarkTargetPageForCollector.value = 0
    }
    // --- Ende Private Helfer ---

    internal fun restoreReaderSourceFor(itemId: String) {
        // Runs on ioDispatcher, and the call returns before the source is restored.
        viewModelScope.launch(ioDispatcher) {
            restoreStoredReaderSource(itemId)
        }
    }

    /**
     * The nanosecond time keeps repeated queueing of the same content distinct. hashCode can be
     * negative, so kind "web" with hash -42 gives an id such as shared_web_123456789_-42.
     */
    internal fun sharedQueueItemId(kind: String, content: String): String =
        "shared_${kind}_${System.nanoTime()}_${content.hashCode()}"

    /**
     * The publication epoch is taken before the old job is cancelled and is handed to the new
     * parse, so only this request can publish timings.
     */
    internal fun updateSentenceTimingsFromText(text: String) {
        val publicationEpoch = sentenceTimingPublicationGate.begin()
        sentenceTimingJob?.cancel()
        sentenceTimingJob = viewModelScope.launch(defaultDispatcher) {
            UpdateSentenceTimingsFromText(text, this@MainViewModel, publicationEpoch).contract()
        }
    }

    /**
     * Claiming a new ingress generation retires any content request in flight. The jobs are
     * cancelled without waiting, so the status becomes CANCELLED at once. The launched coroutine
     * waits for the old page job to end, then clears the progress again, unless a newer cancel or
     * import has bumped the generation meanwhile.
     */
    fun cancelDocumentProcessing() {
        contentIngressGate.begin()
        // Bumping the generations lets in-flight imports notice they are stale.
        val generation = ++documentImportGeneration
        currentActivePdfUri = null
        documentImportJob?.cancel()
        documentImportJob = null
        val previousPageLoadingJob = pageByPageLoadingJob
        previousPageLoadingJob?.cancel()
        pageByPageLoadingJob = null
        webImportJob?.cancel()
        webImportJob = null
        webImportGeneration += 1L
        _isWebContentLoading.value = false
        processDocumentUseCase.cancelProcessing()
        _processingStatus.value = PdfProcessingStatus.CANCELLED
        _pdfPageLoadingProgress.value = null
        viewModelScope.launch {
            previousPageLoadingJob?.join()
            // A newer cancel or import owns the progress now, so this one leaves it alone.
            if (generation != documentImportGeneration) {
                return@launch
            }
            _pdfPageLoadingProgress.value = null
        }
    }

    fun cancelSleepTimer() = mediaController.cancelSleepTimer()

    /**
     * Does nothing unless an edit is open. The reader is rebuilt from the text the TTS service is
     * speaking, so for Markdown the editor afterwards holds the spoken text, not the raw source.
     * If the service text is blank, the reader stays empty, as editCurrentSource left it.
     */
    fun cancelSourceEdit() {
        if (!_isEditingSourceText.value) return
        isEditingSource = false
        _isEditingSourceText.value = false
        editingItemId = null
        _userInputText.value = ""
        projectedTtsItemId = null
        projectedTtsText = ""

        val tts = ttsStateFlow.value
        if (tts.currentText.isNotBlank()) {
            _fullDocumentText.value = tts.currentText
            _userInputText.value = tts.currentText
            updateSentenceTimingsFromText(tts.currentText)
            projectedTtsItemId = tts.currentItemId
            projectedTtsText = tts.currentText
        }
    }

    /**
     * Alias for cancelSourceEdit.
     */
    fun cancelEditingSourceText() = cancelSourceEdit()

    /**
     * For Markdown the raw input is edited. Otherwise the service's current text is used, falling
     * back to the reader text, and blank content opens no editor. Playback pauses, the item being
     * edited is recorded, and the reader and its timings are cleared while the edit lasts.
     */
    fun editCurrentSource() {
        val currentText = if (_importedContentKind.value == ImportedContentKind.MARKDOWN) {
            _userInputText.value
        } else {
            ttsStateFlow.value.currentText.ifBlank { _fullDocumentText.value }
        }
        if (currentText.isBlank()) return

        isEditingSource = true
        _isEditingSourceText.value = true
        mediaController.pause()
        editingItemId = PlaybackStateBus.queue.value.currentItem?.id
            ?: sessionPlaybackState.value.currentMediaId
        _userInputText.value = currentText
        _fullDocumentText.value = ""
        invalidateSentenceTimingParse()
        _sentenceTimings.value = emptyList()
    }

    fun extendSleepTimer(durationMs: Long) = mediaController.extendSleepTimer(durationMs)

    /**
     * Only the current ingress may write; a null generation skips the check entirely.
     */
    internal fun ingressIsCurrent(contentGeneration: Long?): Boolean =
        contentGeneration == null || contentIngressGate.isCurrent(contentGeneration)

    // Imports the page at [url] in the background. A newer import or a changed ingress
    // generation supersedes the running one; only the current import updates the state.
    fun loadWebContent(url: String, startSentence: Int = 0, contentGeneration: Long? = null): Job {
        Logs.tree.debug()
        // The new web generation is computed and stored before the coroutine is launched, so the
        // most recent call always wins, whatever order the coroutines run in.
        webImportJob?.cancel()
        val importGeneration = webImportGeneration + 1L
        webImportGeneration = importGeneration
        return viewModelScope.launch(ioDispatcher) {
            // Binds the ingress generation captured by this call, so every check inside the job
            // compares against the same value.
            fun ingressIsCurrent(): Boolean = ingressIsCurrent(contentGeneration)

            if (!ingressIsCurrent()) return@launch
            // Runs on the main thread. The previous page content is cleared only if this ingress
            // is still current afterwards.
            withContext(Dispatchers.Main) {
                loadWebContentJob(contentGeneration)
                if (ingressIsCurrent()) {
                    _currentWebContent.value = null
                }
            }
            if (!ingressIsCurrent()) return@launch
            var hasImportedText = false
            var wasCancelled = false
            var webTextContent: String? = null
            var fullDocumentText: String? = null
            var importedContentKind = ImportedContentKind.PLAIN_TEXT
            var pageTitle: String? = null
            try {
                Logs.tree.debug()

                // Загрузка веб-страницы (с таймаутом 20 секунд)
                val webContentResult2 = withTimeout(WEB_IMPORT_TIMEOUT_MS) { // 20 seconds timeout
                    // A result that takes longer than twenty seconds raises
                    // TimeoutCancellationException.
                    readWebsite(url)
                }

                // A stale result is turned into a cancellation, which the CancellationException
                // branch rethrows without touching the status.
                if (importGeneration != webImportGeneration || !ingressIsCurrent()) {
                    throw CancellationException("Website import superseded")
                }

                if (webContentResult2.isSuccess) {
                    val webContentResult = webContentResult2.getOrNull()
                    pageTitle = webContentResult?.title
                    val plainText = webContentResult?.plainTextContent ?: ""
                    // The kind is always PLAIN_TEXT here. The trimmed text drives highlighting and
                    // playback, while the untrimmed text becomes the editable source.
                    val (detectedKind, fullTextForHighlighting) = withContext(defaultDispatcher) {
                        ImportedContentKind.PLAIN_TEXT to plainText.trim()
                    }

                    if (!fullTextForHighlighting.isBlank()) {
                        Logs.tree.debug(fullTextForHighlighting.length)
                        _currentWebContent.value = webContentResult
                        webTextContent = plainText
                        fullDocumentText = fullTextForHighlighting
                        importedContentKind = detectedKind
                        hasImportedText = true
                    } else {
                        Logs.tree.warn()
                        withContext(Dispatchers.Main) {
                            _currentWebContent.value = null
                        }
                        // The page had no readable text; hasImportedText stays false, so the
                        // finally block also sets ERROR.
                        _fullDocumentText.value = ""
                        reportNoReadableContent()
                    }
                } else {
                    val error = webContentResult2.exceptionOrNull()
                    Logs.tree.error(error?.javaClass?.simpleName ?: "unknown")
                    withContext(Dispatchers.Main) {
                        _processingStatus.value = PdfProcessingStatus.ERROR
                    }
                    _fullDocumentText.value = ""
                    reportLoadError(error)
                }
            } catch (e: TimeoutCancellationException) {
                // TimeoutCancellationException is a subclass of CancellationException, so this
                // branch has to come first. A timeout is then reported as an error instead of
                // being treated as a cancel and rethrown.
                Logs.tree.warn()
                if (importGeneration == webImportGeneration && ingressIsCurrent()) {
                    _processingStatus.value = PdfProcessingStatus.ERROR
                    withContext(Dispatchers.Main) {
                        _currentWebContent.value = null
                    }
                    reportImportTimeout()
                }
            } catch (e: CancellationException) {
                Logs.tree.info()
                // Marks the cancel so the finally block does not turn it into ERROR. The finally
                // block still runs before the exception leaves.
                wasCancelled = true
                if (importGeneration == webImportGeneration && ingressIsCurrent()) {
                    _processingStatus.value = PdfProcessingStatus.CANCELLED
                }
                throw e
            }  catch (e: Exception) {
                Logs.tree.error(e.javaClass.simpleName)
                // A stale import exits quietly. The finally block still runs and also sees it as
                // stale.
                if (importGeneration != webImportGeneration || !ingressIsCurrent()) return@launch
                withContext(Dispatchers.Main) {
                    _processingStatus.value =
                        PdfProcessingStatus.ERROR
                }
                _fullDocumentText.value = ""
                reportUrlProcessingError(e)
            } finally {
                // Only the current import touches state here. For a stale one the block does
                // nothing.
                if (importGeneration != webImportGeneration || !ingressIsCurrent()) {
                    Logs.tree.debug()
                } else {
                    _isWebContentLoading.value = false
                    Logs.tree.debug()
                    val importedText = fullDocumentText
                    if (hasImportedText && importedText != null) {
                        Logs.tree.debug()
                        // Sentences are counted only for a positive start, splitting after ., ! or
                        // ? followed by whitespace. For example, "One. Two! Three" gives three
                        // sentences.
                        val sentenceCount = if (startSentence > 0) {
                            withContext(defaultDispatcher) {
                                importedText.split(Regex("(?<=[.!?])\\s+")).count { it.isNotBlank() }
                            }
                        } else {
                            0
                        }

                        // Now update the UI with the result
                        _importedContentKind.value = importedContentKind
                        // The editor, kind, reader text and timings are set before the completion
                        // step runs on the main thread.
                        _userInputText.value = webTextContent ?: ""
                        _fullDocumentText.value = importedText
                        updateSentenceTimingsFromText(importedText)
                        withContext(Dispatchers.Main) {
                            completeWebContentImport(
                                webContentTitle = pageTitle.orEmpty(),
                                startSentence = startSentence,
                                sentenceCount = sentenceCount,
                                extractedText = importedText,
                                extractedKind = importedContentKind,
                                extractedSource = webTextContent,
                            )
                        }
                    } else if (!hasImportedText && !wasCancelled) {
                        // Reached when the import ended without text and was not cancelled, for
                        // example after a failed read or a blank page.
                        Logs.tree.warn()
                        _processingStatus.value = PdfProcessingStatus.ERROR
                    }
                }
            }
        }.also { webImportJob = it }
    }

    override fun onCleared() {
        // viewModelScope is cancelled as the view model is cleared, which also ends every job
        // launched from it.
        super.onCleared()
        LoggerProvider.trace.debug()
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
     * Seeking is followed by play, so choosing a sentence always starts playback.
     */
    fun seekToSentence(index: Int) { mediaController.seekToSentence(index); mediaController.play() }
    fun setDefaultVoice(voice: TtsVoicePreference?) { mediaController.setDefaultVoice(voice) }
    fun setCurrentItemVoice(voice: TtsVoicePreference?) {
        // Does nothing when the session has no current item.
        sessionPlaybackState.value.currentMediaId?.let { mediaController.setItemVoice(it, voice) }
    }
    fun setPlaybackSpeed(speed: Float) { mediaController.setSpeed(speed) }

    // One step of the reader's speed buttons, kept within the speeds the service accepts.
    fun decreaseSpeed() = setPlaybackSpeed(SpeechPace.clampSpeed(sessionPlaybackState.value.speed - SPEED_STEP))
    /**
     * One press adds 0.25 before clamping, so 1.0 becomes 1.25 unless that is beyond the accepted
     * range.
     */
    fun increaseSpeed() = setPlaybackSpeed(SpeechPace.clampSpeed(sessionPlaybackState.value.speed + SPEED_STEP))
    /**
     * Both skip buttons go through onAction as sentence actions.
     */
    fun skipBackward() = onAction(MainAction.PreviousSentence)
    fun skipForward() = onAction(MainAction.NextSentence)

    fun setSleepTimer(durationMs: Long) { mediaController.setSleepTimer(durationMs) }
    fun setAutoAdvance(enabled: Boolean) { mediaController.setAutoAdvance(enabled) }
    fun setAutoRemoveCompleted(enabled: Boolean) { mediaController.setAutoRemoveCompleted(enabled) }

    fun removeQueueItem(itemId: String) { mediaController.removeQueueItem(itemId) }
    fun reorderQueue(fromIndex: Int, toIndex: Int) { mediaController.reorderQueue(fromIndex, toIndex) }
    fun selectQueueItem(itemId: String) { mediaController.selectQueueItem(itemId) }
    fun reprojectFootnotes() { mediaController.reprojectText() }

    /**
     * Read from preferences on every call; nothing is cached here.
     */
    fun showTimingSource(): Boolean = userPreferences.getShowTimingSource()

    fun saveSelectionBookmark(selection: ReaderSelectionBookmark) = handleSaveCurrentBookmark(selection)

    /**
     * A long press on a word saves a selection bookmark, the same as saveSelectionBookmark.
     */
    fun onReaderWordLongPress(selection: ReaderSelectionBookmark) = saveSelectionBookmark(selection)

    /**
     * Same checks as handleClearDocumentCache: it is refused while anything is loading.
     */
    fun clearCache() = handleClearDocumentCache()

    /**
     * The title is trimmed and cut to 200 characters and the note to 2000. The save result is not
     * checked and no message follows.
     */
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

    /**
     * The article is queued without replacing the reader. On success it is projected as plain
     * text, enqueued under a new shared id and confirmed with "Queued". runCatching also catches
     * cancellation, so a real cancel is rethrown, while a timeout is reported like any other
     * failure.
     */
    fun queueWebArticle(url: String) {
        viewModelScope.launch(ioDispatcher) {
            runCatching {
                withTimeout(WEB_IMPORT_TIMEOUT_MS) {
                    readWebArticleContent(url)
                }
            }.onSuccess { webContent: WebContent ->
                val readText = withContext(defaultDispatcher) { projectWebArticleContent(webContent) }.second
                mediaController.enqueueTts(sharedQueueItemId("web", url), webContent.title, readText)
                _uiError.emit("Queued")
            }.onFailure {
                if (it is CancellationException && it !is TimeoutCancellationException) throw it
                _uiError.emit("Could not add article to the reading queue.")
            }
        }
    }

    /**
     * Queued on defaultDispatcher without touching the reader or the ingress gate.
     */
    fun queueNostrNote(title: String, markdown: String) {
        viewModelScope.launch(defaultDispatcher) {
            enqueueNostrNoteItem(markdown, title)
        }
    }

    /**
     * For example, three documents with two loads running read "3 documents, " plus the formatted
     * size plus " · 2 loads active"; one document with no loads reads "1 document, " plus the
     * size. Any failure shows the fallback text instead.
     */
    fun refreshCacheSummary() {
        viewModelScope.launch {
            _cacheSummary.value = runCatching {
                val stats: CacheStats = documentCacheRepository.getCacheStats()
                val activeLoads = documentRepository.getActiveBackgroundJobs().size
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

    /**
     * Sends the message through the same channel as every other user-facing notice.
     */
    fun reportImportError(message: String) {
        viewModelScope.launch {
            _uiError.emit(message)
        }
    }

    private companion object {
        const val BOOKMARK_PAGE_LOAD_TIMEOUT_MS = 10_000L
        /**
         * Shared by loadWebContent and queueWebArticle.
         */
        const val WEB_IMPORT_TIMEOUT_MS = 20_000L

        /**
         * The amount of one press of the speed buttons, applied before clamping.
         */
        const val SPEED_STEP = 0.25f
    }
}
