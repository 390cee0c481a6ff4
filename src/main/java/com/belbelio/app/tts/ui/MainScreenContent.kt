/*
 * Builds the main screen body: a weighted reader area whose renderer is chosen from the content
 * source, then error lines, an edit bar, the unified playback controls, MP3 controls and a PDF
 * page-loading card, with the search bar drawn over the top. Reader follow ownership, the jump
 * request id, the jump anchor and the markdown jump request are local state keyed on the current
 * media id, so each new item starts with fresh values. Taps, gestures and control callbacks go
 * through the helpers below. Those helpers update the shared state, then forward a MainAction or a
 * direct call to MainViewModel.
 */
package com.belbelio.app.tts.ui

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belbelio.app.app.ui.MainAction
import com.belbelio.app.app.ui.MainViewModel
import com.belbelio.app.domain.importing.FootnoteHandling
import com.belbelio.app.domain.reader.ReaderFollowOwnership
import com.belbelio.app.playback.PlaybackQueueState
import com.belbelio.app.playback.SessionPlaybackState
import com.belbelio.app.playback.TtsVoicePreference
import com.belbelio.app.tts.data.prefs.ReaderFollowAnchor
import com.belbelio.app.tts.domain.model.FileSaveProgress
import com.belbelio.app.tts.domain.model.Mp3GenerationProgress
import com.belbelio.app.tts.domain.model.PdfProcessingStatus
import com.belbelio.app.tts.domain.model.PdfTocEntry
import com.belbelio.app.tts.domain.model.PlaybackState
import com.belbelio.app.tts.domain.model.SentenceTimingInfo
import com.belbelio.app.tts.domain.repository.DocumentProcessingProgress
import com.belbelio.app.domain.importing.ImportedContentKind
import com.belbelio.app.tts.domain.model.TTSState
import kotlin.math.roundToInt

// Scaffold content of the main screen: reader area, playback controls and the search overlay.
@Composable
internal fun MainScreenContent(
    paddingValues: PaddingValues,
    readerPlaybackActive: Boolean,
    searchOverlayHeight: Dp,
    contentSource: ContentSource,
    sessionPlaybackState: State<SessionPlaybackState>,
    ttsState: State<TTSState>,
    viewModel: MainViewModel,
    paddingSize: Dp,
    buttonSize: Dp,
    mp3GenerationState: State<Mp3GenerationProgress?>,
    mp3SaveState: State<FileSaveProgress?>,
    playbackState: State<PlaybackState>,
    currentMp3Uri: State<Uri?>,
    userInputText: State<String>,
    readerFootnotes: MutableState<FootnoteHandling>,
    context: Context,
    searchOpen: MutableState<Boolean>,
    isWebContentLoading: State<Boolean>,
    processingStatus: State<PdfProcessingStatus>,
    requestReaderSentence: (Int) -> Unit,
    fullDocumentText: State<String>,
    currentPageText: State<String>,
    pdfPageLoadingProgress: State<Pair<Int, Int>?>,
    documentProcessingProgress: State<DocumentProcessingProgress?>,
    sentenceTimings: State<List<SentenceTimingInfo>>,
    highlightedSentenceId: State<String?>,
    readerFontSize: MutableState<Float>,
    readerLineSpacing: MutableState<Float>,
    readerJustifyText: MutableState<Boolean>,
    readerSearchTarget: MutableState<ReaderSearchTarget?>,
    readerFontFamily: MutableState<FontFamily>,
    readerFollowAnchor: MutableState<ReaderFollowAnchor>,
    importedContentKind: State<ImportedContentKind>,
    loadedPdfContinuousText: State<String>,
    playbackQueueState: State<PlaybackQueueState>,
    readerResumeSignal: MutableIntState,
    isEditingSourceText: State<Boolean>,
    currentPageNumber: State<Int>,
    isPaginationEnabled: State<Boolean>,
    totalPages: State<Int>,
    pdfAvailablePages: State<Int>,
    pdfTableOfContents: State<List<PdfTocEntry>>,
    isPdfLiveTtsActive: State<Boolean>,
    isLoadingIndicatorCollapsed: MutableState<Boolean>,
    searchOverlayHeightPx: MutableState<Int>,
    searchFocusRequester: FocusRequester,
    searchQuery: MutableState<String>,
    searchMatchIndex: MutableState<Int>,
    searchMatches: MutableState<List<IntRange>>,
    searchMatchesTruncated: MutableState<Boolean>,
    searchInProgress: MutableState<Boolean>,
    readerSearchRequestId: MutableState<Int>,
) {
    // The outer Box only takes the scaffold's top and bottom insets, and it lets the search
    // Surface at the end be stacked over the Column instead of pushing it down.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(top = paddingValues.calculateTopPadding(), bottom = paddingValues.calculateBottomPadding()),
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            val mp3ControlsActive by remember(
                mp3GenerationState.value,
                mp3SaveState.value,
                playbackState.value,
                currentMp3Uri.value,
            ) {
                derivedStateOf { isMp3Active(mp3GenerationState, mp3SaveState, playbackState, currentMp3Uri) }
            }
            // Keyed on the current media id, so switching items discards any detached or jumped
            // ownership left from the previous item and starts again from a default
            // ReaderFollowOwnership().
            val readerFollowOwnership = remember(sessionPlaybackState.value.currentMediaId) {
                mutableStateOf(ReaderFollowOwnership())
            }
            // Jump request ids start at 0 for each media item. Every jump helper below writes the
            // old value plus one, so each request is a new number that the reader views can tell
            // apart from the last one.
            val readerJumpRequestId = remember(sessionPlaybackState.value.currentMediaId) { mutableIntStateOf(0) }
            val readerJumpAnchor = remember(sessionPlaybackState.value.currentMediaId) {
                mutableStateOf(ReaderFollowAnchor.TOP)
            }
            val markdownJumpRequest = remember(sessionPlaybackState.value.currentMediaId) {
                mutableStateOf<MarkdownJumpRequest?>(null)
            }
            // Besides the media id, the chapter list is reset when the input text or the footnote
            // handling changes. An old document's chapters are then not offered until the markdown
            // view reports again through setMarkdownChapters.
            val markdownChapters = remember(
                sessionPlaybackState.value.currentMediaId,
                userInputText.value,
                readerFootnotes.value,
            ) {
                mutableStateOf<List<MarkdownTocEntry>>(emptyList())
            }
            // These two flash values are remembered without keys, so they survive media changes.
            // Only onTransportFlashToggle writes them, and TransportGestureFlash reads them.
            val transportFlashSignal = remember { mutableIntStateOf(0) }
            val transportFlashPlaying = remember { mutableStateOf(false) }
            // The same toggle lambda is shared by the two-finger gesture and by the tap callbacks
            // of every reader view, so all of them give the same local flash feedback before the
            // view model acts.
            val toggleReaderPlayback: () -> Unit = {
                onTransportFlashToggle(transportFlashPlaying, transportFlashSignal, viewModel, context, readerPlaybackActive)
            }
            // Runs each time readerPlaybackActive changes, but acts only on the change to true.
            // Playback starting from anywhere then counts as a playback intent for follow
            // ownership.
            LaunchedEffect(readerPlaybackActive) {
                if (readerPlaybackActive) {
                    readerFollowOwnership.value = readerFollowOwnership.value.onPlaybackIntent()
                }
            }
            // The reader takes all height left over after the controls below it. When search is
            // open, its top padding is the overlay height but never below 112dp: a 80dp overlay
            // gives 112dp and a 140dp overlay gives 140dp. The two-finger toggle is armed only
            // while a media item is loaded.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .twoFingerDragDownToggle(sessionPlaybackState.value.currentMediaId != null) {
                        runToggleReaderPlayback(toggleReaderPlayback)
                    }
                    .padding(top = if (searchOpen.value) maxOf(searchOverlayHeight, 112.dp) else 0.dp),
            ) {
                // The third argument says whether any text is already on hand, from either the
                // whole document or the current page.
                val blockReaderForLoading = shouldBlockReaderForLoading(
                    isWebContentLoading.value,
                    processingStatus.value,
                    fullDocumentText.value.isNotBlank() || currentPageText.value.isNotBlank(),
                )
                // Keyed on the loading flag and the status, so the log line is written once per
                // change of either, not on every recomposition.
                LaunchedEffect(isWebContentLoading.value, processingStatus.value) {
                    Log.d(
                        "MainScreen",
                        "loading=${isWebContentLoading.value} status=${processingStatus.value} " +
                            "blockReader=$blockReaderForLoading",
                    )
                }
                if (blockReaderForLoading) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Surface(
                            modifier = Modifier.padding(16.dp),
                            shape = MaterialTheme.shapes.medium,
                            color = MaterialTheme.colorScheme.surface.copy(alpha = 0.9f),
                            shadowElevation = 8.dp,
                        ) {
                            // ProgressOverlayContent returns a composable lambda, which is invoked
                            // at once inside the Surface.
                            ProgressOverlayContent(
                                viewModel,
                                pdfPageLoadingProgress,
                                documentProcessingProgress,
                                isWebContentLoading,
                            )()
                        }
                    }
                } else {
                    // The branches are tried in order. MP3 text, full-text TTS and paginated
                    // documents get their own renderers. Any other source except USER_INPUT and
                    // NONE shows a placeholder message, and USER_INPUT or NONE fall through to the
                    // editable input.
                    when {
                        // For MP3-linked text, the TTS sentence index, sentence list and word
                        // range are passed as -1, empty and null. Highlighting then comes only
                        // from sentenceTimings and highlightedSentenceId, and sentence taps seek
                        // the MP3 through viewModel.seekToSentence.
                        contentSource == ContentSource.MP3_ASSOCIATED_TEXT -> {
                            FullTextDisplayArea(
                                fullDocumentText.value,
                                sentenceTimings.value,
                                highlightedSentenceId.value,
                                -1,
                                emptyList(),
                                null,
                                viewModel::seekToSentence,
                                toggleReaderPlayback,
                                viewModel::onReaderWordLongPress,
                                readerFontSize.value,
                                readerLineSpacing.value,
                                readerPlaybackActive,
                                sessionPlaybackState.value.currentMediaId,
                                readerSearchTarget.value,
                                readerFollowOwnership.value,
                                { onReaderFollowOwnershipTap(readerFollowOwnership, it) },
                                readerJumpRequestId.intValue,
                                readerJustifyText.value,
                                readerFontFamily.value,
                                readerFollowAnchor.value,
                                readerJumpAnchor.value,
                                Modifier.fillMaxSize(),
                            )
                        }
                        contentSource == ContentSource.FULL_TEXT_TTS -> {
                            // Markdown rendering gets the raw input text and routes sentence taps
                            // through onReaderSentenceJump. That writes a MarkdownJumpRequest, the
                            // form of jump this view takes, alongside the plain request id.
                            if (shouldRenderMarkdown(importedContentKind.value, userInputText.value)) {
                                MarkdownDocumentView(
                                    userInputText.value,
                                    readerFontSize.value,
                                    readerLineSpacing.value,
                                    ttsState.value.currentSentenceIndex,
                                    ttsState.value.sentences,
                                    ttsState.value.currentWordRange,
                                    readerPlaybackActive,
                                    sessionPlaybackState.value.currentMediaId,
                                    readerSearchTarget.value,
                                    {
                                        onReaderSentenceJump(
                                            requestReaderSentence,
                                            readerFollowOwnership,
                                            markdownJumpRequest,
                                            readerFollowAnchor,
                                            readerJumpRequestId,
                                            it,
                                        )
                                    },
                                    toggleReaderPlayback,
                                    viewModel::onReaderWordLongPress,
                                    readerFollowOwnership.value,
                                    { onReaderFollowOwnershipSet(readerFollowOwnership, it) },
                                    markdownJumpRequest.value,
                                    readerFollowAnchor.value,
                                    readerJustifyText.value,
                                    readerFontFamily.value,
                                    readerFootnotes.value,
                                    { setMarkdownChapters(markdownChapters, it) },
                                    Modifier.fillMaxSize(),
                                )
                            } else {
                                // The id and the two anchors pass through
                                // readerFullTextJumpRenderState, and the plain text view reads
                                // them from its result instead of the raw state values.
                                val jumpRenderState = readerFullTextJumpRenderState(
                                    readerJumpRequestId.intValue,
                                    readerFollowAnchor.value,
                                    readerJumpAnchor.value,
                                )
                                // Stored sentence timings are used only while the TTS state has no
                                // sentences. With 0 TTS sentences the timings drive highlighting;
                                // with any TTS sentences an empty list is passed and the TTS index
                                // and word range take over.
                                FullTextDisplayArea(
                                    fullDocumentText.value,
                                    if (ttsState.value.sentences.isNotEmpty()) emptyList() else sentenceTimings.value,
                                    null,
                                    ttsState.value.currentSentenceIndex,
                                    ttsState.value.sentences,
                                    ttsState.value.currentWordRange,
                                    requestReaderSentence,
                                    toggleReaderPlayback,
                                    viewModel::onReaderWordLongPress,
                                    readerFontSize.value,
                                    readerLineSpacing.value,
                                    readerPlaybackActive,
                                    sessionPlaybackState.value.currentMediaId,
                                    readerSearchTarget.value,
                                    readerFollowOwnership.value,
                                    { onReaderFollowOwnershipPlayback(readerFollowOwnership, it) },
                                    jumpRenderState.requestId,
                                    readerJustifyText.value,
                                    readerFontFamily.value,
                                    jumpRenderState.followAnchor,
                                    jumpRenderState.jumpAnchor,
                                    Modifier.fillMaxSize(),
                                )
                            }
                        }
                        contentSource == ContentSource.DOCUMENT_PAGINATED -> {
                            // While PDF pages are still loading, the continuous text gathered so
                            // far is preferred. Each choice falls back to the full document text,
                            // then to the current page text, when blank. With no loading progress
                            // the continuous text is skipped entirely.
                            val documentText = if (pdfPageLoadingProgress.value != null) {
                                loadedPdfContinuousText.value.ifBlank {
                                    fullDocumentText.value.ifBlank { currentPageText.value }
                                }
                            } else {
                                fullDocumentText.value.ifBlank { currentPageText.value }
                            }
                            FullTextDisplayArea(
                                documentText,
                                emptyList(),
                                null,
                                ttsState.value.currentSentenceIndex,
                                ttsState.value.sentences,
                                ttsState.value.currentWordRange,
                                requestReaderSentence,
                                toggleReaderPlayback,
                                viewModel::onReaderWordLongPress,
                                readerFontSize.value,
                                readerLineSpacing.value,
                                readerPlaybackActive,
                                sessionPlaybackState.value.currentMediaId,
                                readerSearchTarget.value,
                                readerFollowOwnership.value,
                                { updateReaderFollowOwnership(readerFollowOwnership, it) },
                                readerJumpRequestId.intValue,
                                readerJustifyText.value,
                                readerFontFamily.value,
                                readerFollowAnchor.value,
                                readerJumpAnchor.value,
                                Modifier.fillMaxSize(),
                            )
                        }
                        // Reached only for sources that have content but none of the renderers
                        // above, for example while such a source has nothing ready yet.
                        contentSource != ContentSource.USER_INPUT && contentSource != ContentSource.NONE -> {
                            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                Text(
                                    text = "No content available or ready.",
                                    style = MaterialTheme.typography.bodyLarge,
                                )
                            }
                        }
                        else -> {
                            // USER_INPUT and NONE both show the editable text box, and each edit
                            // is sent to the view model as UpdateInputText.
                            PlainTextInput(
                                userInputText.value,
                                { onInputTextChanged(viewModel, context, it) },
                                Modifier.fillMaxSize(),
                            )
                        }
                    }
                }
                // Drawn after the reader content in the same Box, so the flash sits on top of
                // whichever reader view or overlay is shown.
                TransportGestureFlash(transportFlashSignal.intValue, transportFlashPlaying.value)
            }
            // Chapters are offered to the controls only when the markdown view is actually the one
            // rendered, because only that view fills markdownChapters.
            val chapters = if (contentSource == ContentSource.FULL_TEXT_TTS &&
                shouldRenderMarkdown(importedContentKind.value, userInputText.value)
            ) {
                markdownChapters.value
            } else {
                emptyList()
            }
            // The estimate is rebuilt only when the item, sentences, per-unit timings, spoken
            // sentences or text change, not on every position tick.
            val readingEstimate = remember(
                ttsState.value.currentItemId,
                ttsState.value.sentences,
                ttsState.value.msPerSpeechUnitAt1x,
                ttsState.value.msPerPauseUnitAt1x,
                ttsState.value.spokenSentences,
                ttsState.value.currentText,
            ) {
                // An estimate needs one spoken-sentence entry per sentence. With 10 sentences and
                // 10 entries ReadingEstimate.of runs; with 10 sentences and 9 entries, or no
                // sentences at all, the estimate is null.
                if (ttsState.value.sentences.isNotEmpty() &&
                    ttsState.value.spokenSentences.size == ttsState.value.sentences.size
                ) {
                    ReadingEstimate.of(
                        ttsState.value.sentences,
                        ttsState.value.msPerSpeechUnitAt1x,
                        ttsState.value.msPerPauseUnitAt1x,
                        ttsState.value.spokenSentences,
                        ttsState.value.currentText,
                    )
                } else {
                    null
                }
            }
            // The TTS state belongs to the current session item or to the queue's current item.
            val ttsMatchesSession = ttsState.value.currentItemId != null &&
                (ttsState.value.currentItemId == sessionPlaybackState.value.currentMediaId ||
                    ttsState.value.currentItemId == playbackQueueState.value.currentItem?.id)
            // Keyed on the resume signal's value. The initial value 0 never triggers a jump, and
            // no jump happens while reader playback is inactive or when no follow index can be
            // found.
            LaunchedEffect(readerResumeSignal.intValue) {
                if (readerResumeSignal.intValue == 0 || !readerPlaybackActive) return@LaunchedEffect
                val resumeIndex = followRequestSentenceIndex(
                    sessionPlaybackState.value.currentSentenceIndex,
                    sessionPlaybackState.value.sentenceCount,
                    ttsState.value.currentSentenceIndex,
                    ttsState.value.sentences.size,
                    ttsMatchesSession,
                ) ?: return@LaunchedEffect
                // A resume marks ownership as having jumped to the spoken text, then issues a jump
                // with the next id. It uses the current jump anchor, while returnToSpokenText uses
                // the follow anchor.
                readerFollowOwnership.value = readerFollowOwnership.value.onJumpToSpokenText()
                val requestId = readerJumpRequestId.intValue + 1
                markdownJumpRequest.value = MarkdownJumpRequest(requestId, resumeIndex, readerJumpAnchor.value)
                readerJumpRequestId.intValue = requestId
            }
            // The reading estimate's presence is passed as a flag, so the chosen sentence index
            // can depend on whether an estimate exists.
            val sentenceIndex = readingSentenceIndex(
                sessionPlaybackState.value.currentSentenceIndex,
                ttsState.value.currentSentenceIndex,
                readingEstimate != null,
            )
            val spokenOffset = readingSpokenOffset(
                sentenceIndex,
                ttsState.value.currentSpokenSentenceIndex,
                ttsState.value.currentSpokenOffset,
            )
            // True only when the TTS state's spoken offset refers to the same sentence chosen
            // above. It is passed to the time-left tracker with the offset so the two can be
            // checked against each other.
            val spokenOffsetMatchesSentence = ttsState.value.currentSpokenSentenceIndex == sentenceIndex
            val progress = readingProgress(
                sentenceIndex,
                sessionPlaybackState.value.sentenceCount,
                sessionPlaybackState.value.positionMs,
                sessionPlaybackState.value.durationMs,
                readingEstimate,
                spokenOffset,
            )
            val isMp3Playback = contentSource == ContentSource.MP3_ASSOCIATED_TEXT || currentMp3Uri.value != null
            // This global overlay flag is written on every composition of this block from the view
            // model's timing-source setting, the same setting that enables debugLabel below.
            ReaderDebugOverlay.showLayoutEdges = viewModel.showTimingSource()
            // A fresh MonotonicTimeLeft is created whenever the media id, the TTS item id or the
            // playback speed changes. No reading from an earlier item or speed is then carried
            // into the new one.
            val timeLeft = remember(
                sessionPlaybackState.value.currentMediaId,
                ttsState.value.currentItemId,
                sessionPlaybackState.value.speed,
            ) {
                MonotonicTimeLeft()
            }
            val progressFraction: Float?
            val progressPercent: Int?
            val timeLeftLabel: String?
            val debugLabel: String?
            if (sessionPlaybackState.value.currentMediaId != null) {
                // The raw estimate comes from estimateReadingTimeLeftMs, and timeLeft.update
                // receives it with the sentence index, spoken offset and the match flag. A null
                // result leaves timeLeftLabel null.
                val remainingMs = timeLeft.update(
                    estimateReadingTimeLeftMs(
                        readingEstimate,
                        sentenceIndex,
                        sessionPlaybackState.value.speed,
                        isMp3Playback,
                        sessionPlaybackState.value.positionMs,
                        sessionPlaybackState.value.durationMs,
                        spokenOffset,
                    ),
                    sentenceIndex,
                    spokenOffset,
                    spokenOffsetMatchesSentence,
                )
                // Progress is a fraction, so 0.456 becomes 46 percent after rounding, and 1.0
                // becomes 100.
                progressPercent = (100 * progress).roundToInt()
                progressFraction = progress
                timeLeftLabel = remainingMs?.let { formatTimeLeft(it) }
                // The label joins the word timing source, when not null, with the text alignment
                // using a middle dot. With a null source and justification off, the label is just
                // "ragged".
                debugLabel = if (viewModel.showTimingSource()) {
                    listOfNotNull(
                        ttsState.value.wordTimingSource,
                        if (readerJustifyText.value) "justified" else "ragged",
                    ).joinToString(" \u00b7 ").takeUnless { it.isBlank() }
                } else {
                    null
                }
            } else {
                progressFraction = null
                progressPercent = null
                timeLeftLabel = null
                debugLabel = null
            }
            // TTS and session errors are filtered through visiblePlaybackErrors with the MP3 flag,
            // and each resulting message is shown as its own full-width error line above the
            // controls.
            visiblePlaybackErrors(
                ttsState.value.errorMessage,
                sessionPlaybackState.value.error,
                isMp3Playback,
            ).forEach { message ->
                Text(
                    text = message,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 4.dp),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // While source text is being edited, a bar offers Cancel, which goes straight to the
            // view model, and Done, which submits through SubmitInput. Done is disabled while the
            // text is blank.
            if (isEditingSourceText.value) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "Editing text",
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelLarge,
                    )
                    TextButton(onClick = viewModel::cancelEditingSourceText) {
                        Text("Cancel")
                    }
                    Button(
                        onClick = { onSubmitInput(viewModel, context) },
                        enabled = userInputText.value.isNotBlank(),
                    ) {
                        Text("Done")
                    }
                }
            }
            // These two flags split the sources the same way as the reader branch above. Any
            // source but NONE or USER_INPUT is playable, and submitting is possible only for
            // USER_INPUT with non-blank text.
            val hasPlayableContent = contentSource != ContentSource.NONE && contentSource != ContentSource.USER_INPUT
            val canSubmitInput = contentSource == ContentSource.USER_INPUT && userInputText.value.isNotBlank()
            // Page numbers are hidden unless pagination is on and there are at least two pages.
            // With 1 total page both values are null; with 5 pages on page 3 the controls get 3
            // and 5.
            val currentPage = if (!isPaginationEnabled.value || totalPages.value <= 1) null else currentPageNumber.value
            val pageCount = if (!isPaginationEnabled.value || totalPages.value <= 1) null else totalPages.value
            // Uses the same arguments as the resume effect and the return lambda, so the control
            // is enabled exactly when a return would find a sentence to jump to.
            val canFollowSpokenSentence = followRequestSentenceIndex(
                sessionPlaybackState.value.currentSentenceIndex,
                sessionPlaybackState.value.sentenceCount,
                ttsState.value.currentSentenceIndex,
                ttsState.value.sentences.size,
                ttsMatchesSession,
            ) != null
            // Only the three reader sources get a return action; for every other source the
            // controls receive null.
            val returnToSpokenText: (() -> Unit)? = if (contentSource != ContentSource.FULL_TEXT_TTS &&
                contentSource != ContentSource.DOCUMENT_PAGINATED &&
                contentSource != ContentSource.MP3_ASSOCIATED_TEXT
            ) {
                null
            } else {
                {
                    // The follow index is recomputed when tapped rather than captured at
                    // composition, but the ttsMatchesSession flag used is the one from the
                    // composition that built this lambda.
                    val followIndex = followRequestSentenceIndex(
                        sessionPlaybackState.value.currentSentenceIndex,
                        sessionPlaybackState.value.sentenceCount,
                        ttsState.value.currentSentenceIndex,
                        ttsState.value.sentences.size,
                        ttsMatchesSession,
                    )
                    if (followIndex != null) {
                        readerFollowOwnership.value = readerFollowOwnership.value.onJumpToSpokenText()
                        // Unlike the resume effect, this copies the follow anchor into the jump
                        // anchor first, so the jump and later jumps use the follow anchor.
                        readerJumpAnchor.value = readerFollowAnchor.value
                        val requestId = readerJumpRequestId.intValue + 1
                        markdownJumpRequest.value = MarkdownJumpRequest(requestId, followIndex, readerFollowAnchor.value)
                        readerJumpRequestId.intValue = requestId
                    }
                }
            }
            // Positional arguments follow the controls' parameter order, and the two nulls sit
            // between the next-sentence and speed callbacks. Sentence and page navigation update
            // follow ownership before the view model acts, and the detached flag and return action
            // come from the ownership state above.
            UnifiedPlaybackControls(
                ttsState.value,
                playbackState.value,
                sessionPlaybackState.value,
                hasPlayableContent,
                canSubmitInput,
                isMp3Playback,
                { onPrimaryPlaybackAction(viewModel, context, contentSource) },
                { onPreviousSentenceClick(viewModel, context, readerFollowOwnership) },
                { onNextSentenceClick(viewModel, context, readerFollowOwnership) },
                null,
                null,
                viewModel::decreaseSpeed,
                viewModel::increaseSpeed,
                viewModel::skipBackward,
                viewModel::skipForward,
                { openSearch(searchOpen) },
                currentPage,
                pageCount,
                pdfAvailablePages.value,
                pdfTableOfContents.value,
                {
                    onPageJumpRequest(
                        viewModel,
                        context,
                        readerFollowOwnership,
                        readerJumpAnchor,
                        readerFollowAnchor,
                        readerJumpRequestId,
                        it,
                    )
                },
                chapters,
                {
                    onSeekToSentence(
                        viewModel,
                        readerFollowOwnership,
                        readerFollowAnchor,
                        markdownJumpRequest,
                        readerJumpRequestId,
                        it,
                    )
                },
                readerFollowOwnership.value.detached,
                returnToSpokenText,
                canFollowSpokenSentence,
                progressFraction,
                progressPercent,
                timeLeftLabel,
                debugLabel,
                buttonSize,
                paddingSize / 2,
                onSpeedChange = viewModel::setPlaybackSpeed,
                onSetSleepTimer = viewModel::setSleepTimer,
                onExtendSleepTimer = viewModel::extendSleepTimer,
                onCancelSleepTimer = viewModel::cancelSleepTimer,
                voices = viewModel.systemTtsVoices.collectAsStateWithLifecycle().value.voices.map {
                    // Each system voice collected from the view model is copied field by field
                    // into a TtsVoicePreference for the voice picker.
                    TtsVoicePreference(it.enginePackage, it.name, it.localeTag, it.features, it.mayRequireNetwork)
                },
                onSelectVoice = viewModel::setCurrentItemVoice,
            )
            // The false first argument and the PDF live TTS flag are passed straight to
            // mp3GenerationAvailable.
            val canGenerateMp3 = mp3GenerationAvailable(false, contentSource, isPdfLiveTtsActive.value)
            // MP3 controls stay visible while generation is possible, while MP3-linked text or a
            // current MP3 exists, and while a generation or save is running or a save has
            // succeeded.
            val showMp3Controls = canGenerateMp3 ||
                contentSource == ContentSource.MP3_ASSOCIATED_TEXT ||
                currentMp3Uri.value != null ||
                mp3GenerationState.value is Mp3GenerationProgress.InProgress ||
                mp3SaveState.value is FileSaveProgress.InProgress ||
                mp3SaveState.value is FileSaveProgress.Success
            if (showMp3Controls) {
                Mp3PlayerControls(
                    playbackState.value,
                    mp3GenerationState.value,
                    mp3SaveState.value,
                    currentMp3Uri.value,
                    canGenerateMp3,
                    { onCancelMp3Generation(viewModel, context) },
                    { onSeekMp3(viewModel, context, it) },
                    { onGenerateMp3(viewModel, context) },
                )
            }
            // The progress pair is read once into a local, so the null check and the destructuring
            // see the same value.
            val pageLoadingProgress = pdfPageLoadingProgress.value
            if (contentSource == ContentSource.DOCUMENT_PAGINATED && pageLoadingProgress != null) {
                val (loadedPages, pageTotal) = pageLoadingProgress
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 0.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.95f),
                    ),
                    elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
                ) {
                    // The pair is destructured as loaded pages first and total second, then passed
                    // to the card content in the order total, loaded. The returned composable
                    // lambda is invoked at once.
                    MainScreenLoadingCardContent(isLoadingIndicatorCollapsed, pageTotal, loadedPages, viewModel)()
                }
                Spacer(modifier = Modifier.height(16.dp))
            }
        }
        // The search bar is declared after the Column in the outer Box, so it draws over the
        // reader, aligned to the top. Its measured height is reported into searchOverlayHeightPx
        // each time it changes.
        if (searchOpen.value) {
            Surface(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .onSizeChanged { onSearchOverlayHeightChanged(searchOverlayHeightPx, it) }
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                shape = MaterialTheme.shapes.medium,
                color = MaterialTheme.colorScheme.surfaceContainerHigh,
                tonalElevation = 6.dp,
                shadowElevation = 6.dp,
            ) {
                ReaderSearchBar(
                    searchFocusRequester,
                    searchQuery,
                    searchMatchIndex,
                    searchOpen,
                    readerSearchTarget,
                    searchMatches,
                    searchMatchesTruncated,
                    searchInProgress,
                    pdfPageLoadingProgress.value,
                    readerSearchRequestId,
                )
            }
        }
    }
}

// Helper functions

internal fun updateReaderFollowOwnership(
    readerFollowOwnership: MutableState<ReaderFollowOwnership>,
    value: ReaderFollowOwnership,
) {
    // Used as the ownership callback of the paginated document view; it replaces the state with
    // whatever value the view reports.
    readerFollowOwnership.value = value
}

/**
 * Used for every reader tap and for the two-finger gesture. It sets the flash to the state
 * playback is expected to enter, dispatches TogglePlayback, then bumps the signal.
 */
internal fun onTransportFlashToggle(
    transportFlashPlaying: MutableState<Boolean>,
    transportFlashSignal: MutableIntState,
    viewModel: MainViewModel,
    context: android.content.Context,
    readerPlaybackActive: Boolean,
) {
    // Optimistic local flash so taps always produce immediate visual feedback.
    transportFlashPlaying.value = !readerPlaybackActive
    // The flash flag is the inverse of the current active state, so a tap while playing flashes as
    // paused without waiting for the view model.
    viewModel.onAction(context, MainAction.TogglePlayback)
    // Incrementing after dispatch gives every tap a distinct signal value, so two taps that set
    // the same flag still change what TransportGestureFlash receives.
    transportFlashSignal.intValue = transportFlashSignal.intValue + 1
}

/**
 * Used by the Done button of the editing bar.
 */
internal fun onSubmitInput(
    viewModel: MainViewModel,
    context: android.content.Context,
) {
    viewModel.onAction(context, MainAction.SubmitInput)
}

/**
 * Stepping back a sentence counts as a playback intent for follow ownership before
 * PreviousSentence is dispatched.
 */
internal fun onPreviousSentenceClick(
    viewModel: MainViewModel,
    context: android.content.Context,
    readerFollowOwnership: MutableState<ReaderFollowOwnership>,
) {
    readerFollowOwnership.value = readerFollowOwnership.value.onPlaybackIntent()
    viewModel.onAction(context, MainAction.PreviousSentence)
}

/**
 * True when any one of these holds: an MP3 generation or save is in progress, a save succeeded,
 * the player has a URI or is loading, or a current MP3 URI is set.
 */
internal fun isMp3Active(
    mp3GenerationState: State<Mp3GenerationProgress?>,
    mp3SaveState: State<FileSaveProgress?>,
    playbackState: State<PlaybackState>,
    currentMp3Uri: State<Uri?>,
): Boolean {
    return mp3GenerationState.value is Mp3GenerationProgress.InProgress ||
        mp3SaveState.value is FileSaveProgress.InProgress ||
        mp3SaveState.value is FileSaveProgress.Success ||
        playbackState.value.currentUri != null ||
        playbackState.value.isLoading ||
        currentMp3Uri.value != null
}

/**
 * Only opens the search; the search bar itself receives searchOpen and can close it.
 */
internal fun openSearch(searchOpen: MutableState<Boolean>) {
    searchOpen.value = true
}

/**
 * Mirrors onPreviousSentenceClick: ownership gets the playback intent first, then NextSentence is
 * dispatched.
 */
internal fun onNextSentenceClick(
    viewModel: MainViewModel,
    context: android.content.Context,
    readerFollowOwnership: MutableState<ReaderFollowOwnership>,
) {
    readerFollowOwnership.value = readerFollowOwnership.value.onPlaybackIntent()
    viewModel.onAction(context, MainAction.NextSentence)
}

/**
 * Callback through which the markdown view reports its table of contents; the screen passes the
 * list on to the playback controls as chapters.
 */
internal fun setMarkdownChapters(markdownChapters: MutableState<List<MarkdownTocEntry>>, chapters: List<MarkdownTocEntry>) {
    markdownChapters.value = chapters
}

/**
 * A page jump records a playback intent, copies the follow anchor into the jump anchor and bumps
 * the jump request id before asking the view model for the page. No MarkdownJumpRequest is
 * written, because pages are not used by the markdown view.
 */
internal fun onPageJumpRequest(
    viewModel: MainViewModel,
    context: android.content.Context,
    readerFollowOwnership: MutableState<ReaderFollowOwnership>,
    readerJumpAnchor: MutableState<ReaderFollowAnchor>,
    readerFollowAnchor: MutableState<ReaderFollowAnchor>,
    readerJumpRequestId: MutableIntState,
    page: Int,
) {
    readerFollowOwnership.value = readerFollowOwnership.value.onPlaybackIntent()
    readerJumpAnchor.value = readerFollowAnchor.value
    readerJumpRequestId.intValue = readerJumpRequestId.intValue + 1
    viewModel.onAction(context, MainAction.JumpToPage(page))
}

/**
 * Called for sentence taps in the markdown view. It issues a markdown jump with the next id and
 * the follow anchor, asks for that sentence, then marks ownership as jumped to the spoken text.
 */
internal fun onReaderSentenceJump(
    requestReaderSentence: (Int) -> Unit,
    readerFollowOwnership: MutableState<ReaderFollowOwnership>,
    markdownJumpRequest: MutableState<MarkdownJumpRequest?>,
    readerFollowAnchor: MutableState<ReaderFollowAnchor>,
    readerJumpRequestId: MutableIntState,
    sentenceId: Int,
) {
    // The request object and readerJumpRequestId carry the same number, so views reading either
    // one see the same jump. With the id at 4, both become 5.
    val requestId = readerJumpRequestId.intValue + 1
    markdownJumpRequest.value = MarkdownJumpRequest(requestId, sentenceId, readerFollowAnchor.value)
    readerJumpRequestId.intValue = requestId
    requestReaderSentence(sentenceId)
    readerFollowOwnership.value = readerFollowOwnership.value.onJumpToSpokenText()
}

/**
 * Dispatched from the MP3 controls' cancel action.
 */
internal fun onCancelMp3Generation(
    viewModel: MainViewModel,
    context: android.content.Context,
) {
    viewModel.onAction(context, MainAction.CancelMp3Generation)
}

/**
 * Dispatched from the MP3 controls' generate action.
 */
internal fun onGenerateMp3(
    viewModel: MainViewModel,
    context: android.content.Context,
) {
    viewModel.onAction(context, MainAction.GenerateMp3)
}

/**
 * Called when a chapter or sentence is picked from the playback controls. Like
 * onReaderSentenceJump it writes a matching markdown jump request and id, but it seeks through
 * viewModel.seekToSentence instead of the reader's sentence request.
 */
internal fun onSeekToSentence(
    viewModel: MainViewModel,
    readerFollowOwnership: MutableState<ReaderFollowOwnership>,
    readerFollowAnchor: MutableState<ReaderFollowAnchor>,
    markdownJumpRequest: MutableState<MarkdownJumpRequest?>,
    readerJumpRequestId: MutableIntState,
    index: Int,
) {
    val requestId = readerJumpRequestId.intValue + 1
    markdownJumpRequest.value = MarkdownJumpRequest(requestId, index, readerFollowAnchor.value)
    readerJumpRequestId.intValue = requestId
    viewModel.seekToSentence(index)
    readerFollowOwnership.value = readerFollowOwnership.value.onJumpToSpokenText()
}

/**
 * Each change in the plain text input is forwarded whole as UpdateInputText; the field shows
 * userInputText from the caller.
 */
internal fun onInputTextChanged(
    viewModel: MainViewModel,
    context: android.content.Context,
    value: String,
) {
    viewModel.onAction(context, MainAction.UpdateInputText(value))
}

/**
 * Stores the overlay's measured height in pixels, as reported by onSizeChanged.
 */
internal fun onSearchOverlayHeightChanged(searchOverlayHeightPx: MutableState<Int>, size: IntSize) {
    searchOverlayHeightPx.value = size.height
}

/**
 * Invoked from the two-finger drag gesture, so the gesture runs the same toggle and flash path as
 * a tap.
 */
internal fun runToggleReaderPlayback(toggleReaderPlayback: () -> Unit) {
    toggleReaderPlayback()
}

/**
 * Receives a position in milliseconds from the MP3 controls and forwards it unchanged as SeekMp3.
 */
internal fun onSeekMp3(
    viewModel: MainViewModel,
    context: android.content.Context,
    positionMs: Long,
) {
    viewModel.onAction(context, MainAction.SeekMp3(positionMs))
}

/**
 * Ownership callback of the markdown view; it replaces the state with the reported value.
 */
internal fun onReaderFollowOwnershipSet(
    readerFollowOwnership: MutableState<ReaderFollowOwnership>,
    value: ReaderFollowOwnership,
) {
    readerFollowOwnership.value = value
}

/**
 * The main play button submits the typed text for USER_INPUT and toggles playback for every other
 * source, including NONE.
 */
internal fun onPrimaryPlaybackAction(
    viewModel: MainViewModel,
    context: android.content.Context,
    playbackSource: ContentSource,
) {
    if (playbackSource == ContentSource.USER_INPUT) {
        viewModel.onAction(context, MainAction.SubmitInput)
    } else {
        viewModel.onAction(context, MainAction.TogglePlayback)
    }
}

/**
 * Ownership callback of the plain full-text TTS view; it replaces the state with the reported
 * value.
 */
internal fun onReaderFollowOwnershipPlayback(
    readerFollowOwnership: MutableState<ReaderFollowOwnership>,
    value: ReaderFollowOwnership,
) {
    readerFollowOwnership.value = value
}

/**
 * Ownership callback of the MP3-linked text view; it replaces the state with the reported value.
 */
internal fun onReaderFollowOwnershipTap(
    readerFollowOwnership: MutableState<ReaderFollowOwnership>,
    value: ReaderFollowOwnership,
) {
    readerFollowOwnership.value = value
}
