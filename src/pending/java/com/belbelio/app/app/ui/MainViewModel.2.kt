package com.belbelio.app.app.ui

import android.annotation.SuppressLint
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belbelio.app.app.ExternalIngressGate
import com.belbelio.app.data.reader.NostrReferenceSource
import com.belbelio.app.domain.handler.BookmarkHandler
import com.belbelio.app.domain.importing.ImportedContentKind
import com.belbelio.app.domain.usecase.ReadWebsiteUseCase
import com.belbelio.app.playback.PlaybackStateBus
import com.belbelio.app.playback.VocaMediaController
import com.belbelio.app.tts.data.audio.Mp3AudioManager
import com.belbelio.app.tts.data.prefs.ContentMetadata
import com.belbelio.app.tts.data.prefs.ContentType
import com.belbelio.app.tts.data.prefs.UserPreferences
import com.belbelio.app.tts.domain.audio.TTSManager
import com.belbelio.app.tts.domain.model.PdfProcessingStatus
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
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import timber.log.Timber

/**
 * Mutable flows are published read-only through asStateFlow or asSharedFlow. Those marked internal
 * can be written from elsewhere in the module, so check the module before changing one.
 */
@SuppressLint("UnsafeOptInUsageError")
class MainViewModel(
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
    private val nostrReferenceSource: NostrReferenceSource,
    val ioDispatcher: CoroutineDispatcher,
    val defaultDispatcher: CoroutineDispatcher
) : ViewModel() {

    /**
     * This starts as an UNKNOWN-typed placeholder with every optional field null, so readers must
     * handle that state until content is loaded.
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
    internal val _sourceWasDocument = MutableStateFlow(false)
    val sourceWasDocument: StateFlow<Boolean> = _sourceWasDocument.asStateFlow()

    internal val _pdfPageLoadingProgress = MutableStateFlow<Pair<Int, Int>?>(null)
    val pdfPageLoadingProgress: StateFlow<Pair<Int, Int>?> = _pdfPageLoadingProgress.asStateFlow()

    /**
     * A null page list counts as 0 pages. WhileSubscribed(5000) keeps the upstream running for 5 s
     * after the last collector leaves, so a quick resubscribe reuses it instead of restarting it.
     */
    val pdfAvailablePages: StateFlow<Int> = documentRepository.pages
        .map { pages -> pages?.size ?: 0 }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    // Joined page text, rebuilt off the main thread; a newer page list cancels the previous build
    private val loadedPdfContinuousText: StateFlow<String> = documentRepository.pages
        .filterNotNull()
        .mapLatest { pages: List<String> ->
            withContext(defaultDispatcher) { pages.buildContinuousText() }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")

    internal val _pdfTableOfContents = MutableStateFlow<List<String>>(emptyList())
    val pdfTableOfContents: StateFlow<List<String>> = _pdfTableOfContents.asStateFlow()

    /**
     * This is null until the processing use case emits; after that it mirrors each emission from
     * progressFlow.
     */
    internal val _documentProcessingProgress = MutableStateFlow<Pair<Int, Int>?>(null)
    val documentProcessingProgress: StateFlow<Pair<Int, Int>?> =
        _documentProcessingProgress.asStateFlow()

    val _textWasPasted = MutableStateFlow(false)
    val textWasPasted: StateFlow<Boolean> = _textWasPasted.asStateFlow()

    private val _isAppInitialized = MutableStateFlow(false)

    internal val _isBookmarkResumeInProgress = MutableStateFlow(false)

    internal val _isResumingBookmarkWithSpecificSentence = MutableStateFlow(false)

    internal val _pendingBookmarkTargetSentenceIndex = MutableStateFlow(0)

    internal val _pendingBookmarkTargetPageForCollector = MutableStateFlow(0)

    internal val _userInputText = MutableStateFlow("")
    val userInputText: StateFlow<String> = _userInputText.asStateFlow()

    // ──────────────────────────────────────────────────────────────────────────────
    // INTERACTIVE CONTENT IMPORT
    // ──────────────────────────────────────────────────────────────────────────────

    val _importedContentKind = MutableStateFlow(ImportedContentKind.PLAIN_TEXT)
    val importedContentKind: StateFlow<ImportedContentKind> =
        _importedContentKind.asStateFlow()

    private val contentIngressGate = ExternalIngressGate()

    private val directTextImportMutex = Mutex()

    /**
     * A default MutableSharedFlow has no replay and no buffer. emit suspends until every current
     * subscriber takes the event, and an event emitted with no subscriber is lost.
     */
    private val _openMp3PickerEvent = MutableSharedFlow<Unit>()
    val openMp3PickerEvent: SharedFlow<Unit> = _openMp3PickerEvent.asSharedFlow()

    internal val _openJsonPickerEvent = MutableSharedFlow<Unit>()
    val openJsonPickerEvent: SharedFlow<Unit> = _openJsonPickerEvent.asSharedFlow()

    val _selectedMp3UriForPair = MutableStateFlow<Uri?>(null)

    /**
     * Errors follow the same no-replay rule as the picker events, so an error emitted while no
     * screen collects is dropped.
     */
    internal val _uiError = MutableSharedFlow<String>()
    val uiError: SharedFlow<String> = _uiError.asSharedFlow()

    internal val _returnToReaderEvent = MutableSharedFlow<Unit>()
    val returnToReaderEvent: SharedFlow<Unit> = _returnToReaderEvent.asSharedFlow()

    internal val _isWebContentLoading = MutableStateFlow(false)
    val isWebContentLoading: StateFlow<Boolean> = _isWebContentLoading.asStateFlow()

    internal val _currentWebContent = MutableStateFlow<String?>(null)
    val currentWebContent: StateFlow<String?> = _currentWebContent.asStateFlow()

    internal val _isPdfLiveTtsActive = MutableStateFlow(false)
    val isPdfLiveTtsActive: StateFlow<Boolean> = _isPdfLiveTtsActive.asStateFlow()

    private val _openDocumentPickerEvent = MutableSharedFlow<Unit>()
    val openDocumentPickerEvent: SharedFlow<Unit> = _openDocumentPickerEvent.asSharedFlow()

    // Reactive StateFlows
    private val bookmarks = bookmarkHandler.getAllBookmarks()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private val _isLoadingBookmarks = MutableStateFlow(false)
    val isLoadingBookmarks: StateFlow<Boolean> = _isLoadingBookmarks.asStateFlow()

    val backgroundLoadingProgress = documentRepository.backgroundLoadingProgress

    init {
        Timber.i("MainViewModel : Initializing new ViewModel instance")

        viewModelScope.launch {
            // This runs for the ViewModel's whole life and copies every progress emission. The
            // StateFlow drops a value equal to the one it already holds.
            processDocumentUseCase.progressFlow.collect {
                _documentProcessingProgress.value = it
            }
        }

        viewModelScope.launch {
            _isAppInitialized.collect { isInitialized ->
                Timber.i("MIME TYPE DEBUG: isAppInitialized changed to: $isInitialized")
            }
        }

        // This suspends once before raising the flag, so coroutines already queued on this
        // dispatcher run first. Because StateFlow conflates, a collector that subscribes after
        // this point sees only true.
        viewModelScope.launch {
            yield()

            Timber.i("MusicService : All use cases configured successfully")
            _isAppInitialized.value = true
        }
        // playbackState is declared below this init block, so it is still unassigned while init
        // runs. The read has to stay after yield(), so that collection starts only once
        // construction has gone past that property.
        viewModelScope.launch {
            yield()
            // Observe playback state
            playbackState.collectLatest {
            }
        }

        // Observer l'état d'initialisation
        viewModelScope.launch {
            _isAppInitialized.collect { initialized ->
                Timber.i("🔍 LANGUAGES Initialization state changed: $initialized")
            }
        }

        // This logs only when the value is true. With conflation, a change from false to true that
        // happens before this collector runs is seen as true alone.
        viewModelScope.launch {
            _isAppInitialized.collect { isInitialized ->
                if (isInitialized) {
                    Timber.i("Initialization successful. ViewModel is now active")
                }
            }
        }

    }

    // Use case delegates
    val currentPageText = getCurrentDocumentStateUseCase.getCurrentPageText()
    /**
     * These delegates are assigned after the init block, as are all properties below it. None of
     * them may be read inside init unless the read comes after a suspension.
     */
    val isPreviousPageAvailable = getCurrentDocumentStateUseCase.isPreviousPageAvailable()
    val isNextPageAvailable = getCurrentDocumentStateUseCase.isNextPageAvailable()
    val isPaginationEnabled = getCurrentDocumentStateUseCase.isPaginationEnabled()
    val lastGeneratedMp3Path = getCurrentDocumentStateUseCase.getLastGeneratedMp3Path()
    val currentPageNumber = getCurrentDocumentStateUseCase.getCurrentPageNumber()
    val totalPages = getCurrentDocumentStateUseCase.getTotalPages()
    internal val _processingStatus = MutableStateFlow(PdfProcessingStatus.IDLE)
    val processingStatus: StateFlow<PdfProcessingStatus> = _processingStatus.asStateFlow()

    internal val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    val ttsStateFlow = ttsRepository.getTtsStateFlow()
    val playbackState = getPlaybackStateUseCase.getPlaybackState()
    val sessionPlaybackState = mediaController.state
    val playbackQueueState = PlaybackStateBus.queue
    val systemTtsVoices = PlaybackStateBus.voices

    private val _isEditingSourceText = MutableStateFlow(false)
    val isEditingSourceText: StateFlow<Boolean> = _isEditingSourceText.asStateFlow()

    val playbackPositionMs = getPlaybackStateUseCase.getPlaybackPositionMs()

    internal val _sentenceTimings = MutableStateFlow<List<SentenceTiming>>(emptyList())
    val sentenceTimings: StateFlow<List<SentenceTiming>> = _sentenceTimings.asStateFlow()

    internal val _fullDocumentText = MutableStateFlow("")
    val fullDocumentText: StateFlow<String> = _fullDocumentText.asStateFlow()

    internal val _highlightedSentenceId = MutableStateFlow<String?>(null)
    val highlightedSentenceId: StateFlow<String?> = _highlightedSentenceId.asStateFlow()

    internal val _currentMp3Uri = MutableStateFlow<Uri?>(null)
    val currentMp3Uri: StateFlow<Uri?> = _currentMp3Uri.asStateFlow()

    /**
     * Its callbacks write _uiError and _currentMp3Uri, which are both declared above, so they are
     * assigned before the coordinator is built. The progress flows read from mp3Export must stay
     * below this line.
     */
    private val mp3Export = Mp3ExportCoordinator(
        scope = viewModelScope,
        mp3Manager = mP3Manager,
        emitUiError = { _uiError.emit(it) },
        callback = { uri: Uri -> _currentMp3Uri.value = uri }
    )
    val mp3GenerationProgress: StateFlow<Float?> = mp3Export.generationProgress

    internal val sentenceTimingPublicationGate = SentenceTimingPublicationGate()

    internal var projectedTtsText: String = ""

    val mp3SaveProgress: StateFlow<Pair<Int, Int>?> = mp3Export.saveProgress

    // --- Cache Storage UI State ---
    private val _cacheSummary = MutableStateFlow<CacheSummary?>(null)
    val cacheSummary: StateFlow<CacheSummary?> = _cacheSummary.asStateFlow()
}
