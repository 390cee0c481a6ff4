/*
 * Builds the main reader screen. MainScreen collects the view model's flows into Compose state,
 * adds local search, jump and reader-appearance state, and passes most of these State holders, not
 * their values, to MainScreenContent so the child can read them and write some back. The screen
 * picks a content source from which texts, MP3 URI and playback ownership are present, and keeps a
 * retained source steady while a sentence jump requested by the reader is still pending. Search
 * runs as a debounced, case-insensitive scan off the main thread, and each selected match becomes
 * a ReaderSearchTarget carrying a new request id. A lifecycle observer counts each start and
 * reloads appearance preferences on each resume, and the top-level helpers decide which sentence
 * index, if any, the reader should follow.
 */
package com.belbelio.app.tts.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import androidx.core.net.toUri
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import com.belbelio.app.app.ui.MainAction
import com.belbelio.app.app.ui.MainViewModel
import com.belbelio.app.tts.data.prefs.ReaderFollowAnchor
import com.belbelio.app.tts.data.prefs.UserPreferences
import com.belbelio.app.tts.data.prefs.toComposeFontFamily
import com.belbelio.app.tts.domain.model.FileSaveProgress
import com.belbelio.app.tts.domain.model.Mp3GenerationProgress
import com.belbelio.app.ui.designsystem.VocaTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.androidx.compose.koinViewModel
import org.koin.compose.koinInject
import timber.log.Timber

/**
 * Reader screen entry point. It reads the "fileUri" argument of navBackStackEntry, shares
 * snackbarHostState between view-model errors and MP3 progress messages, and hands the bookmarks,
 * queue and settings callbacks to the top bar.
 */
@Composable
fun MainScreen(
    viewModel: MainViewModel = koinViewModel(),
    snackbarHostState: SnackbarHostState = remember { SnackbarHostState() },
    navBackStackEntry: NavBackStackEntry,
    onCancelSourceEdit: () -> Unit = {},
    onPageJump: () -> Unit = {},
    onSearchOpen: () -> Unit = {},
    onSearchClose: () -> Unit = {},
    onTopBarAction: () -> Unit = {},
    onOpenQueue: () -> Unit = {},
    onOpenPronunciation: () -> Unit = {},
    onOpenInbox: () -> Unit = {},
    onOpenSettings: () -> Unit = {},
    onOpenBookmarks: () -> Unit = {},
) {
    // Resolved through Koin and read directly, not as a flow: once when each remember block first
    // runs, and again on every ON_RESUME.
    val userPreferences: UserPreferences = koinInject()
    // Passed to the top bar as its raw Float value (48f), not as a Dp.
    val topBarHeight = 48.dp
    val contentSpacing = 8.dp
    val controlButtonSize = 40.dp
    // Playback snapshot flows use readerPlaybackSnapshotMinActiveState (CREATED) instead of the
    // default STARTED, so they keep collecting while the screen is stopped but not destroyed.
    val ttsStateState = viewModel.ttsStateFlow.collectAsStateWithLifecycle(
        minActiveState = readerPlaybackSnapshotMinActiveState()
    )
    // Both the State holder and its delegated value are kept: the value drives decisions here, and
    // the holder is passed down to MainScreenContent.
    val ttsState by ttsStateState
    val isEditingSourceTextState = viewModel.isEditingSourceText.collectAsStateWithLifecycle()
    val isEditingSourceText by isEditingSourceTextState
    // Enabled only while the source text is being edited; back then cancels the edit instead of
    // leaving the screen.
    BackHandler(enabled = isEditingSourceText) {
        viewModel.cancelSourceEdit()
    }
    // The remaining flows use the default lifecycle bound and pause collection once the screen
    // drops below STARTED.
    val currentPageTextState = viewModel.currentPageText.collectAsStateWithLifecycle()
    val currentPageText by currentPageTextState
    val isPaginationEnabledState = viewModel.isPaginationEnabled.collectAsStateWithLifecycle()
    val isPaginationEnabled by isPaginationEnabledState
    val playbackStateState = viewModel.playbackState.collectAsStateWithLifecycle(
        minActiveState = readerPlaybackSnapshotMinActiveState()
    )
    val playbackState by playbackStateState
    val sessionPlaybackStateState = viewModel.sessionPlaybackState.collectAsStateWithLifecycle(
        minActiveState = readerPlaybackSnapshotMinActiveState()
    )
    val sessionPlaybackState by sessionPlaybackStateState
    val playbackQueueStateState = viewModel.playbackQueueState.collectAsStateWithLifecycle()
    val playbackQueueState by playbackQueueStateState
    val mp3GenerationStateState = viewModel.mp3GenerationProgress.collectAsStateWithLifecycle()
    val mp3GenerationState by mp3GenerationStateState
    val mp3SaveStateState = viewModel.mp3SaveProgress.collectAsStateWithLifecycle()
    val mp3SaveState by mp3SaveStateState
    val processingStatusState = viewModel.processingStatus.collectAsStateWithLifecycle()
    val processingStatus by processingStatusState
    val currentMp3UriState = viewModel.currentMp3Uri.collectAsStateWithLifecycle()
    val currentMp3Uri by currentMp3UriState
    val fullDocumentTextState = viewModel.fullDocumentText.collectAsStateWithLifecycle()
    val fullDocumentText by fullDocumentTextState
    val sentenceTimingsState = viewModel.sentenceTimings.collectAsStateWithLifecycle()
    val sentenceTimings by sentenceTimingsState
    val playbackPositionMs by viewModel.playbackPositionMs.collectAsStateWithLifecycle(
        minActiveState = readerPlaybackSnapshotMinActiveState()
    )
    val highlightedSentenceIdState = viewModel.highlightedSentenceId.collectAsStateWithLifecycle(
        minActiveState = readerPlaybackSnapshotMinActiveState()
    )
    val highlightedSentenceId by highlightedSentenceIdState
    val userInputTextState = viewModel.userInputText.collectAsStateWithLifecycle()
    val userInputText by userInputTextState
    val importedContentKindState = viewModel.importedContentKind.collectAsStateWithLifecycle()
    val importedContentKind by importedContentKindState
    val textWasPasted by viewModel.textWasPasted.collectAsStateWithLifecycle()
    val isWebContentLoadingState = viewModel.isWebContentLoading.collectAsStateWithLifecycle()
    val isWebContentLoading by isWebContentLoadingState
    val sourceWasDocument by viewModel.sourceWasDocument.collectAsStateWithLifecycle()
    val isPdfLiveTtsActiveState = viewModel.isPdfLiveTtsActive.collectAsStateWithLifecycle()
    val isPdfLiveTtsActive by isPdfLiveTtsActiveState
    val pdfPageLoadingProgressState = viewModel.pdfPageLoadingProgress.collectAsStateWithLifecycle()
    val pdfPageLoadingProgress by pdfPageLoadingProgressState
    val pdfTableOfContentsState = viewModel.pdfTableOfContents.collectAsStateWithLifecycle()
    val pdfTableOfContents by pdfTableOfContentsState
    val documentProcessingProgressState = viewModel.documentProcessingProgress.collectAsStateWithLifecycle()
    val documentProcessingProgress by documentProcessingProgressState
    val currentPageNumberState = viewModel.currentPageNumber.collectAsStateWithLifecycle()
    val currentPageNumber by currentPageNumberState
    val totalPagesState = viewModel.totalPages.collectAsStateWithLifecycle()
    val totalPages by totalPagesState
    val pdfAvailablePagesState = viewModel.pdfAvailablePages.collectAsStateWithLifecycle()
    val pdfAvailablePages by pdfAvailablePagesState
    val loadedPdfContinuousTextState = viewModel.loadedPdfContinuousText.collectAsStateWithLifecycle()
    val loadedPdfContinuousText by loadedPdfContinuousTextState

    // Search state
    val searchOpenState = remember { mutableStateOf(false) }
    var searchOpen by searchOpenState
    val searchQueryState = remember { mutableStateOf("") }
    var searchQuery by searchQueryState
    // -1 means that no match is selected; selectSearchMatch only ever stores an index inside the
    // current result list.
    val searchMatchIndexState = remember { mutableStateOf(-1) }
    var searchMatchIndex by searchMatchIndexState
    val readerSearchTargetState = remember { mutableStateOf<ReaderSearchTarget?>(null) }
    var readerSearchTarget by readerSearchTargetState
    // Incremented on every selection, so choosing the same range twice still produces a distinct
    // ReaderSearchTarget that the reader can act on again.
    val readerSearchRequestIdState = remember { mutableStateOf(0) }
    var readerSearchRequestId by readerSearchRequestIdState
    // Written by the child through overlayHeightPxState and converted to dp with the current
    // density, so the screen can account for the overlay's measured height.
    val overlayHeightPxState = remember { mutableStateOf(0) }
    var overlayHeightPx by overlayHeightPxState
    val searchFocusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    val density = LocalDensity.current
    val overlayHeight = with(density) { overlayHeightPx.toDp() }

    // Reader appearance, refreshed from preferences on every resume
    val readerFontSizeState = remember { mutableStateOf(userPreferences.fontSize) }
    var readerFontSize by readerFontSizeState
    val readerLineSpacingState = remember { mutableStateOf(userPreferences.lineSpacing) }
    var readerLineSpacing by readerLineSpacingState
    // reassertJustifiedTextOnce runs only when this remember block first executes, before the
    // initial justify value is read.
    val readerJustifyTextState = remember {
        userPreferences.reassertJustifiedTextOnce()
        mutableStateOf(userPreferences.isJustifiedTextEnabled)
    }
    var readerJustifyText by readerJustifyTextState
    val readerFollowAnchorState = remember { mutableStateOf(userPreferences.followAnchor) }
    var readerFollowAnchor by readerFollowAnchorState
    val readerFontFamilyState = remember { mutableStateOf(userPreferences.fontFamily.toComposeFontFamily()) }
    var readerFontFamily by readerFontFamilyState
    val readerFootnotesState = remember { mutableStateOf(userPreferences.footnoteHandling) }
    var readerFootnotes by readerFootnotesState
    // Incremented on each ON_START and passed down as a State. Its value only counts starts, and a
    // change tells the reader that the screen came back to the foreground.
    val readerResumeSignalState = remember { mutableIntStateOf(0) }
    var readerResumeSignal by readerResumeSignalState

    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner and preferences, so the observer is re-registered if either
    // changes. onDispose removes it so that no stale observer keeps counting starts. On ON_RESUME
    // all six appearance values are re-read, which makes changes saved on other screens visible
    // when the user returns.
    DisposableEffect(lifecycleOwner, userPreferences) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) {
                readerResumeSignal = readerResumeSignal + 1
            }
            if (event == Lifecycle.Event.ON_RESUME) {
                readerFontSize = userPreferences.fontSize
                readerLineSpacing = userPreferences.lineSpacing
                readerJustifyText = userPreferences.isJustifiedTextEnabled
                readerFollowAnchor = userPreferences.followAnchor
                readerFontFamily = userPreferences.fontFamily.toComposeFontFamily()
                readerFootnotes = userPreferences.footnoteHandling
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // Collects errors for as long as this composition lives. showSnackbar suspends until the
    // snackbar is dismissed, so messages appear one at a time and in order.
    LaunchedEffect(viewModel) {
        viewModel.uiError.collect { message ->
            snackbarHostState.showSnackbar(message)
        }
    }

    // Starts collapsed. The effect below restarts on every new progress value, and each non-null
    // value collapses the indicator again, even if the user had expanded it.
    val isLoadingIndicatorCollapsedState = remember { mutableStateOf(true) }
    var isLoadingIndicatorCollapsed by isLoadingIndicatorCollapsedState
    LaunchedEffect(pdfPageLoadingProgress) {
        if (pdfPageLoadingProgress != null) {
            isLoadingIndicatorCollapsed = true
        }
    }
    // Dismiss the PDF loading progress a while after all pages are loaded
    LaunchedEffect(pdfPageLoadingProgress) {
        // Progress is a pair of (loaded pages, total pages). For (12, 12) the effect waits 5 s and
        // then dismisses the indicator. (11, 12) and (0, 0) do nothing, because the total must be
        // positive. A new value during the wait cancels the pending dismissal.
        val progress = pdfPageLoadingProgress
        if (progress != null) {
            val loadedPages = progress.first
            val totalPdfPages = progress.second
            if (totalPdfPages > 0 && loadedPages >= totalPdfPages) {
                delay(5000L)
                viewModel.onAction(MainAction.DismissPdfLoadingProgress)
            }
        }
    }

    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // Holds the MP3 snackbar coroutine. It is launched in the remembered scope rather than the
    // effect scope, so it is cancelled explicitly when MP3 state changes.
    var snackbarJob by remember { mutableStateOf<Job?>(null) }
    var lastHandledMp3Path by remember { mutableStateOf<String?>(null) }
    val currentText = ttsState.currentText
    val lastGeneratedMp3Path by viewModel.lastGeneratedMp3Path.collectAsStateWithLifecycle()

    // Handle incoming file from navigation argument
    LaunchedEffect(navBackStackEntry) {
        // The argument is removed once it is read, so a later run of this effect for the same back
        // stack entry finds null and does not import the file again.
        val fileUriString = navBackStackEntry.arguments?.getString("fileUri")
        if (fileUriString != null) {
            navBackStackEntry.arguments?.remove("fileUri")
            // A failure to parse or process the URI is logged by exception class only. The success
            // log above records only the URI authority, never the full URI.
            try {
                val incomingUri = fileUriString.toUri()
                Timber.d("Processing incoming file from %s", incomingUri.authority ?: "unknown")
                viewModel.onAction(context, MainAction.ProcessUri(incomingUri))
            } catch (e: Exception) {
                Timber.e("Could not process incoming file: %s", e.javaClass.simpleName)
            }
        }
    }

    // Set together by onSeekToSentence and cleared together once
    // retainedReaderJumpAfterServiceState returns null. They carry a reader-initiated jump until
    // the service state catches up.
    var requestedReaderSentence by remember { mutableStateOf<Int?>(null) }
    var retainedReaderSource by remember { mutableStateOf<ContentSource?>(null) }
    // Re-created whenever any of the nine keys changes. resolveContentSource receives seven flags,
    // including a user-input flag that is true only when there is input text and the page text is
    // blank, and an ownership flag built from the TTS item id, the session media id and the queue
    // item id.
    val resolvedContentSource by remember(
        fullDocumentText,
        currentPageText,
        userInputText,
        currentMp3Uri,
        sourceWasDocument,
        isEditingSourceText,
        ttsState.currentItemId,
        sessionPlaybackState.currentMediaId,
        playbackQueueState.currentItem
    ) {
        derivedStateOf {
            resolveContentSource(
                currentMp3Uri != null,
                fullDocumentText.isNotEmpty(),
                sourceWasDocument,
                currentPageText.isNotEmpty(),
                userInputText.isNotEmpty() && currentPageText.isBlank(),
                isEditingSourceText,
                readerItemOwnershipPresent(
                    ttsState.currentItemId,
                    sessionPlaybackState.currentMediaId,
                    playbackQueueState.currentItem?.id
                )
            )
        }
    }
    // True when either the full document or the current page holds non-whitespace text.
    val readableProjectionPresent = fullDocumentText.isNotBlank() || currentPageText.isNotBlank()
    // Chooses between the freshly resolved source and the retained one, using the pending sentence
    // request, the service's current sentence index and whether readable text exists.
    val contentSource = contentSourceDuringReaderJump(
        resolvedContentSource,
        retainedReaderSource,
        requestedReaderSentence,
        ttsState.currentSentenceIndex,
        readableProjectionPresent
    )
    // Release the retained reader source once the service state no longer needs it
    LaunchedEffect(requestedReaderSentence, ttsState.currentSentenceIndex, readableProjectionPresent) {
        // Re-checked whenever the requested sentence, the service sentence index or text presence
        // changes. When the helper no longer yields a retained source and one is still held, both
        // jump fields are cleared so the resolved source takes over again.
        if (retainedReaderJumpAfterServiceState(
                retainedReaderSource,
                requestedReaderSentence,
                ttsState.currentSentenceIndex,
                readableProjectionPresent
            ) == null && retainedReaderSource != null
        ) {
            retainedReaderSource = null
            requestedReaderSentence = null
        }
    }
    // Only FULL_TEXT_TTS and DOCUMENT_PAGINATED are retained across the jump, and any other source
    // clears retention. The request is recorded before seekToSentence is called, so it is already
    // set when the service state starts to change.
    val onSeekToSentence: (Int) -> Unit = { sentenceIndex ->
        retainedReaderSource =
            if (contentSource == ContentSource.FULL_TEXT_TTS || contentSource == ContentSource.DOCUMENT_PAGINATED) {
                contentSource
            } else {
                null
            }
        requestedReaderSentence = sentenceIndex
        viewModel.seekToSentence(sentenceIndex)
    }

    // Text that search indexes into, matching what the reader shows for each source. For example,
    // a paginated document whose pages are still loading uses the loaded continuous text, then
    // falls back to the full document text, then to the current page. NONE yields an empty string,
    // which clears all results.
    val searchableText = when (contentSource) {
        ContentSource.MP3_ASSOCIATED_TEXT, ContentSource.FULL_TEXT_TTS -> fullDocumentText.ifBlank { userInputText }
        ContentSource.DOCUMENT_PAGINATED -> if (pdfPageLoadingProgress != null) {
            loadedPdfContinuousText.ifBlank { fullDocumentText.ifBlank { currentPageText } }
        } else {
            fullDocumentText.ifBlank { currentPageText }
        }
        ContentSource.USER_INPUT -> userInputText
        ContentSource.NONE -> ""
    }
    // Keyed on searchableText: when the text changes, matches, truncation and in-progress flags
    // start fresh, so old ranges are not applied to the new text.
    val searchMatchesState = remember(searchableText) { mutableStateOf(emptyList<IntRange>()) }
    var searchMatches by searchMatchesState
    val searchMatchesTruncatedState = remember(searchableText) { mutableStateOf(false) }
    var searchMatchesTruncated by searchMatchesTruncatedState
    val searchInProgressState = remember(searchableText) { mutableStateOf(false) }
    var searchInProgress by searchInProgressState

    // Wraps the index with mod, so with 5 matches an index of -1 selects 4 and an index of 5
    // selects 0, which lets next and previous cycle. It does nothing when there are no matches.
    // Otherwise it bumps the request id and targets the chosen range with that id.
    fun selectSearchMatch(index: Int) {
        if (searchMatches.isEmpty()) {
            return
        }
        val size = searchMatches.size
        searchMatchIndex = index.mod(size)
        readerSearchRequestId = readerSearchRequestId + 1
        readerSearchTarget = ReaderSearchTarget(searchMatches[searchMatchIndex], readerSearchRequestId)
    }

    // Debounce search query
    LaunchedEffect(searchableText, searchQuery) {
        if (searchQuery.isBlank() || searchableText.isBlank()) {
            searchMatches = emptyList()
            searchMatchesTruncated = false
            searchInProgress = false
            return@LaunchedEffect
        }
        searchInProgress = true
        delay(SEARCH_DEBOUNCE_MS)
        val result = withContext(Dispatchers.Default) {
            val matches = mutableListOf<IntRange>()
            var start = searchableText.indexOf(searchQuery, ignoreCase = true)
            while (start >= 0) {
                matches += start until start + searchQuery.length
                start = searchableText.indexOf(searchQuery, start + searchQuery.length, ignoreCase = true)
            }
            TextSearchResult(matches = matches, truncated = false)
        }
        searchMatches = result.matches
        searchMatchesTruncated = result.truncated
        searchInProgress = false
    }

    // A new media item clears search
    LaunchedEffect(sessionPlaybackState.currentMediaId) {
        searchOpen = false
        searchQuery = ""
        searchMatchIndex = -1
        readerSearchTarget = null
    }

    // Keep the selected match within the current results
    LaunchedEffect(searchOpen, searchMatches, searchInProgress) {
        if (searchOpen && !searchInProgress) {
            if (searchMatches.isEmpty()) {
                searchMatchIndex = -1
                readerSearchTarget = null
            } else {
                val size = searchMatches.size
                val index = searchMatchIndex
                if (index < 0 || index >= size) {
                    selectSearchMatch(0)
                }
            }
        }
    }

    // Opening search focuses the field and shows the keyboard, and closing it hides the keyboard.
    // The effect also runs once with false on first composition.
    LaunchedEffect(searchOpen) {
        if (searchOpen) {
            searchFocusRequester.requestFocus()
            keyboardController?.show()
        } else {
            keyboardController?.hide()
        }
    }

    // Derived from both the session's isPlaying and playWhenReady values, then passed to
    // MainScreenContent.
    val readerPlaybackIsActive = readerPlaybackIsActive(
        sessionPlaybackState.isPlaying,
        sessionPlaybackState.playWhenReady
    )

    // Show MP3 progress in a snackbar
    LaunchedEffect(mp3GenerationState, mp3SaveState) {
        // Cancelling the previous job also dismisses its snackbar if it is showing, so only the
        // latest MP3 state is displayed. Generation states other than Success and Cancelled show
        // nothing.
        snackbarJob?.cancel()
        val progress = mp3GenerationState
        val saveProgress = mp3SaveState
        snackbarJob = coroutineScope.launch {
            // Save progress wins: generation stays at Success while its MP3 is saved.
            when {
                saveProgress is FileSaveProgress.InProgress -> snackbarHostState.showSnackbar("Saving MP3...")
                saveProgress is FileSaveProgress.Success -> snackbarHostState.showSnackbar("MP3 Ready! Saved to Downloads/Voca.")
                saveProgress is FileSaveProgress.Error -> snackbarHostState.showSnackbar("Error saving MP3: ${saveProgress.message}")
                progress is Mp3GenerationProgress.Success -> snackbarHostState.showSnackbar(progress.toString())
                progress is Mp3GenerationProgress.Cancelled -> snackbarHostState.showSnackbar("MP3 generation cancelled")
                else -> {}
            }
        }
    }

    // TopBarContent returns a composable lambda that is invoked at once. Only the bookmarks, queue
    // and settings callbacks are handed to it.
    Scaffold(
        topBar = {
            TopBarContent(
                topBarHeight.value,
                contentSource,
                viewModel,
                onOpenBookmarks,
                onOpenQueue,
                onOpenSettings,
                context
            )()
        },
        snackbarHost = {
            SnackbarHost(snackbarHostState)
        }
    ) { innerPadding ->
        MainScreenContent(
            innerPadding,
            readerPlaybackIsActive,
            overlayHeight,
            contentSource,
            sessionPlaybackStateState,
            ttsStateState,
            viewModel,
            contentSpacing,
            controlButtonSize,
            mp3GenerationStateState,
            mp3SaveStateState,
            playbackStateState,
            currentMp3UriState,
            userInputTextState,
            readerFootnotesState,
            context,
            searchOpenState,
            isWebContentLoadingState,
            processingStatusState,
            onSeekToSentence,
            fullDocumentTextState,
            currentPageTextState,
            pdfPageLoadingProgressState,
            documentProcessingProgressState,
            sentenceTimingsState,
            highlightedSentenceIdState,
            readerFontSizeState,
            readerLineSpacingState,
            readerJustifyTextState,
            readerSearchTargetState,
            readerFontFamilyState,
            readerFollowAnchorState,
            importedContentKindState,
            loadedPdfContinuousTextState,
            playbackQueueStateState,
            readerResumeSignalState,
            isEditingSourceTextState,
            currentPageNumberState,
            isPaginationEnabledState,
            totalPagesState,
            pdfAvailablePagesState,
            pdfTableOfContentsState,
            isPdfLiveTtsActiveState,
            isLoadingIndicatorCollapsedState,
            overlayHeightPxState,
            searchFocusRequester,
            searchQueryState,
            searchMatchIndexState,
            searchMatchesState,
            searchMatchesTruncatedState,
            searchInProgressState,
            readerSearchRequestIdState,
        )
    }
}

/**
 * Preview that shows a fixed PreviewState's text in a bare Scaffold under the app theme. Its
 * action callback only logs the action's class name.
 */
@Composable
fun MainScreenPreviewDark() {
    @Composable
    fun PreviewMainScreenWrapper(state: PreviewState) {
        Scaffold(
            topBar = {}
        ) { innerPadding ->
            Text(state.text, modifier = Modifier.padding(innerPadding))
        }
    }

    var previewState by remember {
        mutableStateOf(
            PreviewState(
                text = "This is preview text content.",
                isPlaying = false,
                hasContent = true,
                isDarkTheme = true,
                onAction = { action ->
                    Timber.d("Preview action: ${action::class.simpleName}")
                }
            )
        )
    }
    VocaTheme { PreviewMainScreenWrapper(previewState) }
}

/**
 * Borderless text field between two dividers. weight(1f) lets the field take the Column's
 * remaining height. The hint is drawn only while the value is empty, in the same Box underneath
 * the inner field, so the cursor sits over the hint.
 */
@Composable
fun PlainTextInput(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val textColor = MaterialTheme.colorScheme.onBackground
    val dividerColor = MaterialTheme.colorScheme.outlineVariant
    Column(modifier = modifier) {
        HorizontalDivider(color = dividerColor)
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(start = 4.dp, top = 6.dp, bottom = 6.dp),
            textStyle = MaterialTheme.typography.bodyLarge.copy(color = textColor),
            decorationBox = { innerTextField ->
                Box(modifier = Modifier.fillMaxSize()) {
                    if (value.isEmpty()) {
                        Text(
                            "Enter text, paste URL, or select a document",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyLarge
                        )
                    }
                    innerTextField()
                }
            }
        )
        HorizontalDivider(color = dividerColor)
    }
}

// Briefly shows the play/pause state each time the trigger changes; 0 shows nothing.
@Composable
internal fun TransportGestureFlash(
    flashTrigger: Int,
    isPlaying: Boolean
) {
    // Returns before creating any state when the trigger is 0. remember is keyed on the trigger,
    // so each new value starts invisible before the effect shows it. The icon fades in over 100
    // ms, is hidden at 350 ms (100 + 250) and fades out over 300 ms, leaving the screen by about
    // 650 ms.
    if (flashTrigger == 0) return
    var visible by remember(flashTrigger) { mutableStateOf(false) }
    LaunchedEffect(flashTrigger) {
        visible = true
        delay(TRANSPORT_FLASH_IN_MS + TRANSPORT_FLASH_HOLD_MS)
        visible = false
    }
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        AnimatedVisibility(
            visible = visible,
            enter = fadeIn(animationSpec = tween(TRANSPORT_FLASH_IN_MS.toInt())),
            exit = fadeOut(animationSpec = tween(TRANSPORT_FLASH_OUT_MS.toInt()))
        ) {
            Surface(
                shape = CircleShape,
                color = MaterialTheme.colorScheme.surface.copy(alpha = TRANSPORT_FLASH_ALPHA)
            ) {
                // The icon has no content description, so accessibility services do not announce
                // it.
                Icon(
                    imageVector = if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    contentDescription = null
                )
            }
        }
    }
}

/**
 * Returns the index only when it lies in 0 until sentenceCount. For example, (3, 5) gives 3, while
 * (5, 5) and (-1, 5) give null, and a count of 0 always gives null.
 */
fun followRequestSentenceIndex(
    currentSentenceIndex: Int,
    sentenceCount: Int
): Int? = currentSentenceIndex.takeIf { it in 0 until sentenceCount }

/**
 * The ownership flag picks which index and count pair is validated. With ownership true, audible
 * (7, 10) and session (2, 3), the result is 7; with ownership false, it is 2.
 */
fun followRequestSentenceIndex(
    sessionSentenceIndex: Int,
    sessionSentenceCount: Int,
    audibleTtsSentenceIndex: Int,
    audibleTtsSentenceCount: Int,
    ttsSnapshotOwnsReader: Boolean
): Int? = if (ttsSnapshotOwnsReader) {
    followRequestSentenceIndex(audibleTtsSentenceIndex, audibleTtsSentenceCount)
} else {
    followRequestSentenceIndex(sessionSentenceIndex, sessionSentenceCount)
}

/**
 * Only packs its arguments into the render state, storing requestedJumpAnchor as jumpAnchor.
 */
fun readerFullTextJumpRenderState(
    requestId: Int,
    followAnchor: ReaderFollowAnchor,
    requestedJumpAnchor: ReaderFollowAnchor
): ReaderFullTextJumpRenderState = ReaderFullTextJumpRenderState(
    requestId = requestId,
    followAnchor = followAnchor,
    jumpAnchor = requestedJumpAnchor
)

/**
 * Used for every playback snapshot flow collected in MainScreen, so these values keep updating
 * while the screen is stopped and are current when it starts again.
 */
fun readerPlaybackSnapshotMinActiveState(): Lifecycle.State = Lifecycle.State.CREATED

/**
 * While playback is not active, the result is null whatever the indices are. Otherwise it defers
 * to the ownership-based follow index.
 */
fun readerResumeSentenceIndex(
    playbackActive: Boolean,
    sessionSentenceIndex: Int,
    sessionSentenceCount: Int,
    audibleTtsSentenceIndex: Int,
    audibleTtsSentenceCount: Int,
    ttsSnapshotOwnsReader: Boolean
): Int? = if (playbackActive) {
    followRequestSentenceIndex(
        sessionSentenceIndex = sessionSentenceIndex,
        sessionSentenceCount = sessionSentenceCount,
        audibleTtsSentenceIndex = audibleTtsSentenceIndex,
        audibleTtsSentenceCount = audibleTtsSentenceCount,
        ttsSnapshotOwnsReader = ttsSnapshotOwnsReader
    )
} else {
    null
}

/**
 * Delay the search waits after the last query or text change before it scans.
 */
private const val SEARCH_DEBOUNCE_MS = 120L
/**
 * Alpha applied to the surface color behind the play/pause flash icon.
 */
private const val TRANSPORT_FLASH_ALPHA = 0.82f
private const val TRANSPORT_FLASH_IN_MS = 100L
private const val TRANSPORT_FLASH_HOLD_MS = 250L
private const val TRANSPORT_FLASH_OUT_MS = 300L
