/*
 * Shows a long reader text as a scrolling document that highlights the spoken sentence, the spoken
 * word and a search match, and keeps the spoken sentence in view. FullTextDisplayArea resolves the
 * sentence ranges and active index and passes them to DenseDocumentView. DenseDocumentView splits
 * the text with denseDocumentRanges into chunks of about 4,096 characters and renders each chunk
 * as one LazyColumn item. Each composed chunk's TextLayoutResult is cached in a state map keyed by
 * chunk index, and the jump, follow and re-attach effects read it to turn character offsets into
 * pixel offsets. Gesture modifiers turn vertical drags into a loss of follow ownership and turn
 * taps into single tap, double tap or selection clearing, with each decision made by a small pure
 * helper.
 */
package com.belbelio.app.tts.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.Hyphens
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belbelio.app.diagnostics.VocaDiagnostics
import com.belbelio.app.domain.reader.ReaderFollowOwnership
import com.belbelio.app.tts.data.prefs.ReaderFollowAnchor
import com.belbelio.app.tts.domain.model.SentenceTimingInfo
import com.belbelio.app.tts.domain.model.TextRange
import com.belbelio.app.ui.designsystem.LocalReaderColors
import kotlin.coroutines.coroutineContext
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * Renders the text as chunked LazyColumn items and runs three scroll effects on shared state:
 * explicit jumps by jumpRequestId, auto-follow of the spoken sentence while followOwnership allows
 * it, and a hand-back of following once the user scrolls the sentence back into view. A double tap
 * may record that its jump must not scroll, and both the jump and follow effects honour that
 * record.
 */
@Composable
private fun DenseDocumentView(
    text: String,
    sentences: List<TextRange>,
    activeSentence: Int,
    currentRange: IntRange?,
    onSentenceDoubleTap: (Int) -> Unit,
    onSingleTap: () -> Unit,
    onBookmark: (ReaderSelectionBookmark) -> Unit = {},
    fontSize: Float,
    lineHeight: Float,
    isPlaying: Boolean,
    searchText: String?,
    searchTarget: ReaderSearchTarget?,
    followOwnership: ReaderFollowOwnership = ReaderFollowOwnership(),
    onFollowOwnershipChange: (ReaderFollowOwnership) -> Unit = {},
    jumpRequestId: Int = 0,
    justifyText: Boolean = true,
    fontFamily: FontFamily = FontFamily.Default,
    followAnchor: ReaderFollowAnchor = ReaderFollowAnchor.TOP,
    jumpAnchor: ReaderFollowAnchor = followAnchor,
    modifier: Modifier = Modifier,
) {
    // Chunk boundaries depend only on the text, and a chunk's position in this list is its
    // LazyColumn item index.
    val ranges = remember(text) { denseDocumentRanges(text) }
    // A negative or out-of-range activeSentence gives null, which turns off the highlights and
    // every scroll effect below.
    val range = sentences.getOrNull(activeSentence)
    val alignedSentence = remember(text, range) {
        alignSentenceToDisplay(text, range)
    }
    // Converts the inclusive aligned range into a TextRange with an exclusive end, e.g. 10..24
    // becomes start 10, end 25.
    val activeRange = alignedSentence?.let {
        TextRange(it.first, it.last + 1, text.substring(it.first, it.last + 1), activeSentence)
    }
    // currentRange is relative to the spoken sentence text; the footnote prefix shift is removed
    // first, then spokenWordGlobalRange adds the sentence start to get whole-text offsets.
    val spokenWord = remember(activeRange, range, currentRange) {
        spokenWordGlobalRange(activeRange, wordRangeWithoutNotePrefix(range?.text, currentRange))
    }
    // The chunk holding the sentence's first character, or -1. A sentence that crosses a chunk
    // boundary is scrolled to by its starting chunk.
    val activeChunk = remember(ranges, activeRange) {
        if (activeRange != null) ranges.indexOfFirst { activeRange.start in it } else -1
    }
    val searchRange = searchTarget?.range
    // Chunk holding the first character of the search match, or -1 when there is no target or no
    // chunk contains it.
    val searchChunk = remember(ranges, searchRange) {
        searchTarget?.range?.let { target -> ranges.indexOfFirst { target.first in it } } ?: -1
    }
    val highlightColors = rememberReaderHighlightColors()
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // Pixel margin kept between the viewport top and a followed or jumped-to line.
    val denseTopMarginPx = with(LocalDensity.current) { FOLLOW_TOP_MARGIN_DP.dp.toPx() }

    // Jump requests with an id at or below this value count as handled. This value and the three
    // below reset whenever searchText changes, because their remember is keyed on it.
    var consumedJumpRequestId by remember(searchText) { mutableIntStateOf(0) }
    // Set by a double tap that must not scroll; the follow effect reads it through
    // readerNoScrollAction.
    var pendingNoScroll by remember(searchText) { mutableStateOf<ReaderNoScrollTarget?>(null) }
    // Sentence whose next jump request is consumed without scrolling.
    var suppressJumpForSentence by remember(searchText) { mutableStateOf<Int?>(null) }
    // Incrementing this recreates the selection container through key(), which drops any current
    // selection.
    var selectionGeneration by remember(searchText) { mutableIntStateOf(0) }
    // Cached layouts are discarded whenever a style input changes, since their line positions
    // would no longer match the rendered text.
    val chunkLayouts = remember(text, fontSize, lineHeight, justifyText, fontFamily) {
        mutableStateMapOf<Int, TextLayoutResult>()
    }
    // Reading the active chunk's layout here lets the effects below rerun when that layout first
    // appears, because they are keyed on activeLayout != null.
    val activeLayout = chunkLayouts[activeChunk]

    // Top and bottom of the sentence's lines, relative to the top of its chunk.
    fun sentenceBoundsInChunk(layout: TextLayoutResult, chunk: IntRange, sentence: TextRange): Pair<Float, Float> {
        val chunkEnd = chunk.last + 1
        // Clamps both sentence ends into this chunk, so a sentence that starts in an earlier chunk
        // or ends in a later one maps to the chunk edges. Example: chunk 4096..8191 and sentence
        // 8100 to 8300 (exclusive) give lastIndex 4095, startOffset 4004 and endOffset 4203
        // clamped to 4095.
        val lastIndex = (chunkEnd - chunk.first - 1).coerceAtLeast(0)
        val startOffset = (sentence.start - chunk.first).coerceIn(0, lastIndex)
        // The lower bound of startOffset keeps the end offset from falling before the start.
        val endOffset = (sentence.end - 1 - chunk.first).coerceIn(startOffset, lastIndex)
        val top = layout.getLineTop(layout.getLineForOffset(startOffset))
        val bottom = layout.getLineBottom(layout.getLineForOffset(endOffset))
        return top to bottom
    }

    // Explicit jumps: compose the chunk first, then place the sentence by the jump anchor.
    LaunchedEffect(jumpRequestId, activeRange, activeLayout != null) {
        // Without an active chunk or sentence the request stays unconsumed, and the effect retries
        // when activeRange or the layout changes.
        if (jumpRequestId <= consumedJumpRequestId || activeChunk < 0 || activeRange == null) {
            return@LaunchedEffect
        }
        // A double tap that chose not to scroll set this to the tapped sentence; when that
        // sentence becomes active, the request is marked handled without moving.
        if (suppressJumpForSentence == activeSentence) {
            consumedJumpRequestId = jumpRequestId
            suppressJumpForSentence = null
            return@LaunchedEffect
        }
        // Drops a suppression meant for another sentence so it cannot swallow a later jump.
        suppressJumpForSentence = null
        val layout = chunkLayouts[activeChunk]
        // An off-screen chunk has no layout yet, so the list first scrolls to the chunk's top. Its
        // onTextLayout then fills chunkLayouts, activeLayout != null flips and the effect reruns
        // to place the sentence exactly; the request stays unconsumed until then.
        if (layout == null) {
            logReaderScroll("jump", "COMPOSE", activeChunk, 0, false)
            listState.scrollToItem(activeChunk, 0)
            return@LaunchedEffect
        }
        val (top, bottom) = sentenceBoundsInChunk(layout, ranges[activeChunk], activeRange)
        val viewportHeight = (listState.layoutInfo.viewportEndOffset - listState.layoutInfo.viewportStartOffset)
            .toFloat()
            .coerceAtLeast(0f)
        // The offset is how far past the chunk's top the list scrolls. For CENTRE with viewport
        // 1000, sentence top 300, bottom 400 and margin 26, it is 300 - 900 / 2 = -150, under the
        // cap of 274. The cap keeps a sentence taller than the viewport from placing its top above
        // the margin line.
        val offset = when (jumpAnchor) {
            ReaderFollowAnchor.TOP -> (top - denseTopMarginPx).roundToInt()
            ReaderFollowAnchor.CENTRE ->
                (top - (viewportHeight - (bottom - top)) / 2f).coerceAtMost(top - denseTopMarginPx).roundToInt()
        }
        logReaderScroll("jump", "PLACE", activeChunk, offset, false)
        listState.scrollToItem(activeChunk, offset)
        // The request is marked handled only after placing. Any pending no-scroll record is
        // cleared because this explicit jump overrides it.
        consumedJumpRequestId = jumpRequestId
        pendingNoScroll = null
    }

    // Auto-follow of the spoken sentence while the reader owns the scroll position.
    LaunchedEffect(activeRange, isPlaying, followOwnership, activeLayout != null, consumedJumpRequestId) {
        // A pending jump takes priority over following, and nothing moves while ownership forbids
        // auto-follow.
        if (jumpRequestId > consumedJumpRequestId || activeChunk < 0 || activeRange == null ||
            !followOwnership.mayAutoFollow()
        ) {
            return@LaunchedEffect
        }
        // If the active sentence is the tapped target, this one follow scroll is skipped. While it
        // is still the source sentence, the record is kept and following goes on. Any other
        // sentence makes the record stale, so it is dropped and following goes on.
        val pending = pendingNoScroll
        when (pending?.let { readerNoScrollAction(it, activeSentence) }) {
            ReaderNoScrollAction.SUPPRESS_TARGET -> {
                pendingNoScroll = null
                return@LaunchedEffect
            }
            ReaderNoScrollAction.CLEAR_STALE -> pendingNoScroll = null
            ReaderNoScrollAction.WAIT_FOR_TARGET, null -> Unit
        }
        // Exact placement needs the chunk both visible and laid out; otherwise the list jumps
        // without animation to the chunk's top.
        val item = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.index == activeChunk }
        val layout = chunkLayouts[activeChunk]
        if (item != null && layout != null) {
            val (top, bottom) = sentenceBoundsInChunk(layout, ranges[activeChunk], activeRange)
            val viewportTop = listState.layoutInfo.viewportStartOffset.toFloat()
            val viewportHeight = (listState.layoutInfo.viewportEndOffset - viewportTop).coerceAtLeast(0f)
            // item.offset is the chunk's top in viewport coordinates, so adding the in-chunk
            // bounds gives the sentence's position to compare against the viewport.
            val itemTop = item.offset.toFloat()
            if (!followNeedsMove(itemTop + top, itemTop + bottom, viewportTop, viewportHeight, followAnchor)) {
                return@LaunchedEffect
            }
            val offset = when (followAnchor) {
                ReaderFollowAnchor.TOP -> (top - denseTopMarginPx).roundToInt()
                ReaderFollowAnchor.CENTRE ->
                    (top - (viewportHeight - (bottom - top)) / 2f).coerceAtMost(top - denseTopMarginPx).roundToInt()
            }
            logReaderScroll("follow", "MOVE", activeChunk, offset, true)
            listState.animateScrollToItem(activeChunk, offset)
        } else {
            logReaderScroll("follow", "COMPOSE", activeChunk, 0, false)
            listState.scrollToItem(activeChunk, 0)
        }
    }

    // Lets the hand-back effect read the latest ownership without restarting every time ownership
    // changes.
    val ownership by rememberUpdatedState(followOwnership)

    // Once scrolling stops with the spoken sentence back in view, hand following back to the reader.
    LaunchedEffect(listState.isScrollInProgress, activeRange, activeLayout != null) {
        // Acts only once scrolling has stopped and while following is detached.
        if (listState.isScrollInProgress || ownership.mayAutoFollow() || activeChunk < 0 || activeRange == null) {
            return@LaunchedEffect
        }
        val item = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.index == activeChunk }
            ?: return@LaunchedEffect
        val layout = chunkLayouts[activeChunk] ?: return@LaunchedEffect
        val (top, bottom) = sentenceBoundsInChunk(layout, ranges[activeChunk], activeRange)
        val viewportTop = listState.layoutInfo.viewportStartOffset.toFloat()
        val viewportHeight = (listState.layoutInfo.viewportEndOffset - listState.layoutInfo.viewportStartOffset)
            .toFloat()
            .coerceAtLeast(0f)
        val itemTop = item.offset.toFloat()
        // followNeedsMove returning false means the sentence already sits where following would
        // keep it, so ownership is settled back through onSpokenTextSettled.
        if (!followNeedsMove(top + itemTop, itemTop + bottom, viewportTop, viewportHeight, followAnchor)) {
            onFollowOwnershipChange(ownership.onSpokenTextSettled())
        }
    }

    // Keyed on the request id so repeating a search scrolls again. It marks user interaction so
    // following does not pull the view back, and it scrolls to the matching chunk's top, not to
    // the match line.
    LaunchedEffect(searchTarget?.requestId, searchChunk) {
        if (searchChunk >= 0) {
            onFollowOwnershipChange(followOwnership.onUserInteraction())
            listState.animateScrollToItem(searchChunk, 0)
        }
    }

    val searchHighlightColor = MaterialTheme.colorScheme.secondaryContainer
    val bodyStyle = readerBodyStyle(fontSize, lineHeight, justifyText, fontFamily)

    Box(modifier) {
        Box(Modifier.fillMaxSize().background(LocalReaderColors.current.gutter)) {
            key(selectionGeneration) {
                ReaderSelectionContainer(text, sentences, onBookmark) {
                    LazyColumn(
                        state = listState,
                        modifier = Modifier
                            .fillMaxSize()
                            .detachReaderFollowOnVerticalDrag(followOwnership) {
                                // Any vertical drag over the list detaches following until the
                                // hand-back effect returns it.
                                onFollowOwnershipChange(followOwnership.onUserInteraction())
                            },
                    ) {
                        itemsIndexed(ranges) { index, chunk ->
                            val chunkLength = chunk.last + 1 - chunk.first
                            val chunkText = remember(text, chunk) { text.substring(chunk.first, chunk.last + 1) }
                            // Global inclusive ranges are clipped to this chunk, so a highlight
                            // crossing a boundary is drawn in part in each chunk it touches;
                            // ranges outside the chunk give null.
                            val sentenceRange = localChunkRange(alignedSentence, chunk, chunkLength)
                            val wordRange = localChunkRange(spokenWord, chunk, chunkLength)
                            val matchRange = localChunkRange(searchTarget?.range, chunk, chunkLength)
                            val styled = remember(
                                chunkText, sentenceRange, wordRange, matchRange, highlightColors, searchHighlightColor,
                            ) {
                                buildAnnotatedString {
                                    append(chunkText)
                                    sentenceRange?.let {
                                        addStyle(SpanStyle(background = highlightColors.sentence), it.first, it.last + 1)
                                    }
                                    wordRange?.let {
                                        addStyle(SpanStyle(background = highlightColors.word), it.first, it.last + 1)
                                    }
                                    matchRange?.let {
                                        addStyle(SpanStyle(background = searchHighlightColor), it.first, it.last + 1)
                                    }
                                }
                            }
                            // Each layout is stored under its item index for the scroll effects. A
                            // double tap maps the local tap offset to a text offset by adding
                            // chunk.first, then finds the sentence with start <= offset < end.
                            // While speaking, if the active chunk and the tapped chunk are both
                            // among the visible items, readerJumpShouldScroll returns false and
                            // the jump is marked not to scroll.
                            Text(
                                text = styled,
                                style = bodyStyle,
                                onTextLayout = { chunkLayouts[index] = it },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .selectionBookmarkLayout(chunk.first) { chunkLayouts[index] }
                                    .readerTapGestures(
                                        chunk,
                                        onDoubleTap = { position ->
                                            val layout = chunkLayouts[index] ?: return@readerTapGestures
                                            val offset = chunk.first + layout.getOffsetForPosition(position)
                                            val tapped = sentences.indexOfFirst { offset >= it.start && offset < it.end }
                                            if (tapped < 0) return@readerTapGestures
                                            val visibleItems = listState.layoutInfo.visibleItemsInfo
                                            val currentVisible = activeRange != null &&
                                                visibleItems.any { it.index == activeChunk }
                                            val targetVisible = visibleItems.any { it.index == index }
                                            if (!readerJumpShouldScroll(isPlaying, currentVisible, targetVisible)) {
                                                // Both records are needed: the jump effect consumes
                                                // the request without moving, and the follow effect
                                                // skips the single scroll when the tapped sentence
                                                // becomes active.
                                                suppressJumpForSentence = tapped
                                                pendingNoScroll = ReaderNoScrollTarget(
                                                    sourceSentence = activeSentence,
                                                    targetSentence = tapped,
                                                )
                                            }
                                            onSentenceDoubleTap(tapped)
                                        },
                                        onClearSelection = { selectionGeneration++ },
                                        onSingleTap = {
                                            onSingleTap()
                                            true
                                        },
                                    ),
                            )
                        }
                    }
                }
            }
        }
        // The scrollbar is given the scroll fraction, whether there is more than one chunk, a
        // callback taking a dragged fraction, and the viewport height in dp.
        val firstVisibleItem = listState.layoutInfo.visibleItemsInfo.firstOrNull()
        ReaderScrollbar(
            denseScrollFraction(
                listState.firstVisibleItemIndex,
                listState.firstVisibleItemScrollOffset,
                firstVisibleItem?.size ?: 0,
                ranges.size,
            ),
            ranges.size > 1,
            { fraction ->
                onFollowOwnershipChange(followOwnership.onUserInteraction())
                // Off-screen chunk heights are unknown, so the part of a chunk is turned into
                // pixels with the average visible item height. Example: 10 chunks at fraction 0.55
                // give chunk 5 and 0.5, which is 1000 px for a 2000 px average.
                val target = denseScrollTarget(fraction, ranges.size)
                if (target != null) {
                    val visibleItems = listState.layoutInfo.visibleItemsInfo
                    // With no visible items the offset falls back to 0, which also avoids dividing
                    // by zero.
                    val averageItemSize = if (visibleItems.isEmpty()) {
                        0
                    } else {
                        visibleItems.sumOf { it.size } / visibleItems.size
                    }
                    // The scrollbar callback is not a suspend function, so the scroll runs in the
                    // composition's coroutine scope.
                    scope.launch {
                        listState.scrollToItem(target.chunk, (target.withinChunk * averageItemSize).roundToInt())
                    }
                }
            },
            with(LocalDensity.current) {
                (listState.layoutInfo.viewportEndOffset - listState.layoutInfo.viewportStartOffset)
                    .coerceAtLeast(0)
                    .toDp()
            },
        )
    }
}

/**
 * Resolves the sentence list and active index, then renders through DenseDocumentView with the
 * other parameters passed on unchanged.
 */
@Composable
fun FullTextDisplayArea(
    text: String,
    sentenceTimings: List<SentenceTimingInfo>,
    activeSentenceId: String?,
    activeSentence: Int,
    ttsSentences: List<TextRange>,
    currentRange: IntRange? = null,
    onSentenceDoubleTap: (Int) -> Unit = {},
    onSingleTap: () -> Unit = {},
    onBookmark: (ReaderSelectionBookmark) -> Unit = {},
    fontSize: Float = 16f,
    lineHeight: Float = 1.15f,
    isPlaying: Boolean = false,
    searchText: String? = null,
    searchTarget: ReaderSearchTarget? = null,
    followOwnership: ReaderFollowOwnership = ReaderFollowOwnership(),
    onFollowOwnershipChange: (ReaderFollowOwnership) -> Unit = {},
    jumpRequestId: Int = 0,
    justifyText: Boolean = true,
    fontFamily: FontFamily = FontFamily.Default,
    followAnchor: ReaderFollowAnchor = ReaderFollowAnchor.TOP,
    jumpAnchor: ReaderFollowAnchor = followAnchor,
    modifier: Modifier = Modifier,
) {
    // TTS sentence ranges are used when present; otherwise ranges are found by locating each
    // timing's text in order.
    val ranges = remember(text, ttsSentences, sentenceTimings) {
        if (ttsSentences.isNotEmpty()) ttsSentences else sentenceTimingRanges(text, sentenceTimings)
    }
    // A numeric activeSentenceId wins, e.g. "7" gives 7. A non-numeric or null id falls back to
    // activeSentence when it is not negative, else -1.
    val activeIndex = activeSentenceId?.toIntOrNull() ?: activeSentence.takeIf { it >= 0 } ?: -1
    if (usesDenseDocumentRenderer(text.length)) {
        DenseDocumentView(
            text,
            ranges,
            activeIndex,
            currentRange,
            onSentenceDoubleTap,
            onSingleTap,
            onBookmark,
            fontSize,
            lineHeight,
            isPlaying,
            searchText,
            searchTarget,
            followOwnership,
            onFollowOwnershipChange,
            jumpRequestId,
            justifyText,
            fontFamily,
            followAnchor,
            jumpAnchor,
            modifier,
        )
        return
    }
    val highlightColors = rememberReaderHighlightColors()
    val scrollState = rememberScrollState()
    var jumpRequested by remember(searchText) { mutableStateOf(false) }
    var suppressNextJump by remember(searchText) { mutableStateOf(false) }
    var textLayout by remember(text) { mutableStateOf<TextLayoutResult?>(null) }
    var consumedSearchRequestId by remember(searchText) { mutableIntStateOf(-1) }
    var selectionGeneration by remember(searchText) { mutableIntStateOf(0) }

    LaunchedEffect(jumpRequestId) {
        if (jumpRequestId > 0) {
            if (suppressNextJump) {
                suppressNextJump = false
            } else {
                jumpRequested = true
            }
        }
    }

    val range = ranges.getOrNull(activeIndex)
    val alignedSentence = remember(text, range) { alignSentenceToDisplay(text, range) }
    val activeRange = alignedSentence?.let {
        TextRange(it.first, it.last + 1, text.substring(it.first, it.last + 1), activeIndex)
    }
    val spokenWord = spokenWordGlobalRange(activeRange, wordRangeWithoutNotePrefix(range?.text, currentRange))
    val displayText = remember(text) { readerDisplayText(text) }
    val searchHighlightColor = MaterialTheme.colorScheme.secondaryContainer
    val latestSentence by rememberUpdatedState(alignedSentence)
    val latestWord by rememberUpdatedState(spokenWord)
    val latestSearchRange by rememberUpdatedState(searchTarget?.range)
    val latestLayout by rememberUpdatedState(textLayout)
    var initialScrollDone by remember(searchText) { mutableStateOf(false) }

    BoxWithConstraints(modifier) {
        val viewportHeight = constraints.maxHeight.toFloat()
        val topMarginPx = with(LocalDensity.current) { FOLLOW_TOP_MARGIN_DP.dp.toPx() }

        LaunchedEffect(jumpRequested, textLayout) {
            val layout = textLayout
            val target = latestSentence
            if (!jumpRequested || layout == null || target == null) return@LaunchedEffect
            jumpRequested = false
            val top = layout.getLineTop(layout.getLineForOffset(target.first))
            val bottom = layout.getLineBottom(layout.getLineForOffset(target.last))
            scrollState.scrollTo(
                followTargetScroll(top, bottom, viewportHeight, jumpAnchor, scrollState.maxValue, topMarginPx),
            )
        }

        LaunchedEffect(range, isPlaying, followOwnership, textLayout) {
            val layout = latestLayout
            val target = latestSentence
            if (layout == null || target == null || !followOwnership.mayAutoFollow()) return@LaunchedEffect
            val top = layout.getLineTop(layout.getLineForOffset(target.first))
            val bottom = layout.getLineBottom(layout.getLineForOffset(target.last))
            if (!followNeedsMove(top, bottom, scrollState.value.toFloat(), viewportHeight, followAnchor)) {
                return@LaunchedEffect
            }
            val offset = followTargetScroll(top, bottom, viewportHeight, followAnchor, scrollState.maxValue, topMarginPx)
            if (initialScrollDone && isPlaying) {
                scrollState.animateScrollTo(offset)
            } else {
                scrollState.scrollTo(offset)
            }
            initialScrollDone = true
        }

        LaunchedEffect(searchTarget?.requestId, textLayout) {
            val target = searchTarget ?: return@LaunchedEffect
            val match = latestSearchRange ?: return@LaunchedEffect
            val layout = latestLayout ?: return@LaunchedEffect
            if (!shouldConsumeSearchRequest(target.requestId, consumedSearchRequestId, true)) return@LaunchedEffect
            consumedSearchRequestId = target.requestId
            onFollowOwnershipChange(followOwnership.onUserInteraction())
            val top = layout.getLineTop(layout.getLineForOffset(match.first))
            val bottom = layout.getLineBottom(layout.getLineForOffset(match.last))
            scrollState.animateScrollTo(
                followTargetScroll(top, bottom, viewportHeight, ReaderFollowAnchor.TOP, scrollState.maxValue, topMarginPx),
            )
        }

        key(selectionGeneration) {
            ReaderSelectionContainer(text, ranges, onBookmark) {
                val sentenceRange = localHighlightRange(latestSentence, 0, text.length)
                val wordRange = localHighlightRange(latestWord, 0, text.length)
                val matchRange = localHighlightRange(latestSearchRange, 0, text.length)
                val styled = remember(
                    displayText, sentenceRange, wordRange, matchRange, highlightColors, searchHighlightColor,
                ) {
                    buildAnnotatedString {
                        append(displayText)
                        sentenceRange?.let {
                            addStyle(SpanStyle(background = highlightColors.sentence), it.first, it.last + 1)
                        }
                        wordRange?.let {
                            addStyle(SpanStyle(background = highlightColors.word), it.first, it.last + 1)
                        }
                        matchRange?.let {
                            addStyle(SpanStyle(background = searchHighlightColor), it.first, it.last + 1)
                        }
                    }
                }
                Text(
                    text = styled,
                    style = readerBodyStyle(fontSize, lineHeight, justifyText, fontFamily),
                    onTextLayout = { textLayout = it },
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(scrollState)
                        .selectionBookmarkLayout(0) { textLayout }
                        .detachReaderFollowOnVerticalDrag(followOwnership) {
                            onFollowOwnershipChange(followOwnership.onUserInteraction())
                        }
                        .readerTapGestures(
                            text,
                            onDoubleTap = { position ->
                                val layout = latestLayout ?: return@readerTapGestures
                                val offset = layout.getOffsetForPosition(position)
                                val tapped = ranges.indexOfFirst { offset >= it.start && offset < it.end }
                                if (tapped >= 0) {
                                    suppressNextJump = tapped == activeIndex
                                    onSentenceDoubleTap(tapped)
                                }
                            },
                            onClearSelection = { selectionGeneration++ },
                            onSingleTap = {
                                onSingleTap()
                                true
                            },
                        ),
                )
            }
        }
    }
}

/**
 * Chooses where a chunk starting at start should end, searching in this order: a blank line, a
 * single newline, a sentence end, a space, each first forward in [preferred, forwardLimit) and
 * then backward no earlier than backwardLimit, and finally a hard cut at preferred. With start 0,
 * target 4096 and "\n\n" at 5000, the end is 5002, so break characters stay with the earlier
 * chunk.
 */
fun denseChunkEnd(text: String, start: Int, targetSize: Int): Int {
    val preferred = start + targetSize
    // The last chunk takes whatever remains, even if it is short.
    if (preferred >= text.length) return text.length
    val forwardLimit = (start + targetSize * 2).coerceAtMost(text.length)
    val backwardLimit = start + targetSize / 2
    text.indexOf("\n\n", preferred).takeIf { it in preferred until forwardLimit }?.let { return it + 2 }
    text.lastIndexOf("\n\n", preferred).takeIf { it >= backwardLimit }?.let { return it + 2 }
    text.indexOf('\n', preferred).takeIf { it in preferred until forwardLimit }?.let { return it + 1 }
    text.lastIndexOf('\n', preferred).takeIf { it >= backwardLimit }?.let { return it + 1 }
    sentenceEndNear(text, preferred, forwardLimit, backwardLimit)?.let { return it }
    text.indexOf(' ', preferred).takeIf { it in preferred until forwardLimit }?.let { return it + 1 }
    text.lastIndexOf(' ', preferred).takeIf { it >= backwardLimit }?.let { return it + 1 }
    return preferred
}

/**
 * Produces contiguous ranges that do not overlap and together cover the whole text, each end
 * becoming the next start.
 */
fun denseDocumentRanges(text: String, targetSize: Int = DENSE_DOCUMENT_CHUNK): List<IntRange> {
    // Empty text yields no chunks, so the active chunk is -1 and the scrollbar is hidden.
    if (text.isEmpty()) return emptyList()
    val ranges = ArrayList<IntRange>(text.length / targetSize + 1)
    var start = 0
    while (start < text.length) {
        val end = denseChunkEnd(text, start, targetSize)
        ranges.add(start until end)
        start = end
    }
    return ranges
}

/**
 * Example: first visible chunk 3, scrolled 500 px into a 2000 px chunk, 10 chunks gives (3 + 0.25)
 * / 10 = 0.325. A chunk size of zero counts as no progress within the chunk.
 */
fun denseScrollFraction(firstVisibleChunk: Int, offsetInChunkPx: Int, firstChunkSizePx: Int, chunkCount: Int): Float {
    if (chunkCount <= 0) return 0f
    val withinChunk = if (firstChunkSizePx > 0) {
        (offsetInChunkPx.toFloat() / firstChunkSizePx).coerceIn(0f, 1f)
    } else {
        0f
    }
    return ((firstVisibleChunk + withinChunk) / chunkCount).coerceIn(0f, 1f)
}

/**
 * Inverse of denseScrollFraction. With 10 chunks, fraction 1 gives position 10, chunk clamped to 9
 * and withinChunk 1, the end of the last chunk; a count of zero or less gives null.
 */
fun denseScrollTarget(fraction: Float, chunkCount: Int): DenseScrollTarget? {
    if (chunkCount <= 0) return null
    val position = fraction.coerceIn(0f, 1f) * chunkCount
    val chunk = position.toInt().coerceIn(0, chunkCount - 1)
    return DenseScrollTarget(chunk, (position - chunk).coerceIn(0f, 1f))
}

/**
 * Watches a gesture without consuming it, so the list still scrolls, and calls onDrag at most once
 * per gesture when the first pointer moves vertically beyond touch slop. Any multi-touch in the
 * gesture prevents the call. The handler restarts when key changes.
 */
@Composable
fun Modifier.detachReaderFollowOnVerticalDrag(key: Any?, onDrag: () -> Unit): Modifier {
    val drag by rememberUpdatedState(onDrag)
    return pointerInput(key) {
        awaitEachGesture {
            val down = awaitFirstDown(requireUnconsumed = false)
            var everMultiTouch = false
            while (true) {
                val event = awaitPointerEvent()
                // The flag stays set for the rest of the gesture, so a pinch that ends with one
                // finger still does not detach following.
                if (event.changes.count { it.pressed } > 1) everMultiTouch = true
                // Tracking ends when the first pointer leaves the event or is lifted.
                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                if (!change.pressed) break
                if (dragDetachesFollow(everMultiTouch, down.position.y, change.position.y, viewConfiguration.touchSlop)) {
                    drag()
                    break
                }
            }
        }
    }
}

fun dragDetachesFollow(everMultiTouch: Boolean, startY: Float, currentY: Float, touchSlop: Float): Boolean =
    !everMultiTouch && exceededVerticalDrag(startY, currentY, touchSlop)

/**
 * Only vertical distance counts, and a negative slop is treated as zero. Example: slop 8 with
 * start 100 gives true at 109 and false at 108.
 */
fun exceededVerticalDrag(startY: Float, currentY: Float, touchSlop: Float): Boolean =
    abs(currentY - startY) > touchSlop.coerceAtLeast(0f)

/**
 * Case-insensitive search for the trimmed query that returns non-overlapping matches as inclusive
 * ranges, e.g. "aa" in "aaaa" gives 0..1 and 2..3. ensureActive on each pass lets a cancelled
 * coroutine stop a long scan by throwing.
 */
suspend fun findTextMatches(text: String, query: String, limit: Int = 1000): TextSearchResult {
    val needle = query.trim()
    // A blank query, empty text or a limit of zero or less gives no matches and no truncation.
    if (needle.isEmpty() || text.isEmpty() || limit <= 0) {
        return TextSearchResult(emptyList(), false)
    }
    val matches = ArrayList<IntRange>()
    var from = 0
    // Collects one match past the limit so truncation can be reported.
    while (from <= text.length - needle.length && matches.size <= limit) {
        coroutineContext.ensureActive()
        val index = text.indexOf(needle, from, ignoreCase = true)
        if (index < 0) break
        matches.add(index until index + needle.length)
        // The next search starts just past this match, which is why matches never overlap.
        from = index + needle.length.coerceAtLeast(1)
    }
    // With limit 1000, a 1001st match sets truncated and is removed, so at most limit matches are
    // returned.
    val truncated = matches.size > limit
    if (truncated) {
        matches.removeAt(matches.lastIndex)
    }
    return TextSearchResult(matches, truncated)
}

/**
 * Reports whether the followed lines have left the viewport. Example: viewport top 0, height 1000
 * and a sentence at 950..1050 give true because its bottom passes 1000.
 */
fun followNeedsMove(
    lineTop: Float,
    lineBottom: Float,
    viewportTop: Float,
    viewportHeight: Float,
    anchor: ReaderFollowAnchor,
): Boolean {
    // A viewport with no height means nothing is laid out yet, so no move is requested.
    if (viewportHeight <= 0f) return false
    val viewportBottom = viewportTop + viewportHeight
    // A sentence taller than the viewport only needs its top kept near the top edge.
    if ((lineBottom - lineTop).coerceAtLeast(0f) > viewportHeight) {
        // The allowed band is 5% of the viewport height with a minimum of 1 px; a 1000 px viewport
        // accepts a top from 0 to 50.
        return lineTop < viewportTop || lineTop > viewportTop + (viewportHeight * 0.05f).coerceAtLeast(1f)
    }
    return lineTop < viewportTop || lineBottom > viewportBottom
}

/**
 * Returns an absolute scroll value for a single scrolling text. Example with margin 26: TOP and
 * line top 500 give 474; CENTRE with top 500, bottom 560 and viewport 1000 gives min(30, 474) =
 * 30. The result is clamped to [0, maxScroll], and a negative maxScroll counts as 0.
 */
fun followTargetScroll(
    lineTop: Float,
    lineBottom: Float,
    viewportHeight: Float,
    anchor: ReaderFollowAnchor,
    maxScroll: Int,
    topMarginPx: Float = 0f,
): Int {
    val target = when (anchor) {
        ReaderFollowAnchor.TOP -> lineTop - topMarginPx
        ReaderFollowAnchor.CENTRE ->
            ((lineBottom + lineTop) / 2f - viewportHeight / 2f).coerceAtMost(lineTop - topMarginPx)
    }
    return target.roundToInt().coerceIn(0, maxScroll.coerceAtLeast(0))
}

/**
 * Both ranges are inclusive. Example: chunk 4096..8191 of length 4096 and global 4000..4200 give
 * 0..104, while a range wholly outside the chunk gives null.
 */
fun localChunkRange(global: IntRange?, chunkRange: IntRange, chunkLength: Int): IntRange? {
    if (global == null || chunkLength <= 0) return null
    if (global.first > chunkRange.last || global.last < chunkRange.first) return null
    val start = (global.first - chunkRange.first).coerceAtLeast(0)
    val end = (global.last - chunkRange.first).coerceAtMost(chunkLength - 1)
    return if (start <= end) start..end else null
}

/**
 * Returns a half-open range, e.g. global 10..24 with speechStart 0 and length 100 gives 10 until
 * 25; a range that clamps to nothing gives null.
 */
fun localHighlightRange(globalRange: IntRange?, speechStart: Int, textLength: Int): IntRange? {
    if (globalRange == null || textLength <= 0) return null
    val start = (globalRange.first - speechStart).coerceAtLeast(0)
    val end = (globalRange.last + 1 - speechStart).coerceAtMost(textLength)
    return if (start < end) start until end else null
}

fun logReaderScroll(effect: String, why: String, chunk: Int, offsetPx: Int, animated: Boolean) {
    val diagnostics = VocaDiagnostics
    // Logging is skipped entirely when diagnostics are off, so no fields are built.
    if (!diagnostics.enabled) return
    diagnostics.log(
        "scroll",
        "effect" to diagnostics.tag(effect),
        "why" to diagnostics.tag(why),
        "chunk" to diagnostics.num(chunk),
        "offset" to diagnostics.num(offsetPx),
        "animated" to diagnostics.flag(animated),
    )
}

/**
 * Line height is the font size times the multiplier, e.g. 16 and 1.15 give 18.4 sp; alignment and
 * line breaking both follow justifyText.
 */
@Composable
fun readerBodyStyle(fontSize: Float, lineHeight: Float, justifyText: Boolean, fontFamily: FontFamily): TextStyle =
    MaterialTheme.typography.bodyLarge.copy(
        color = MaterialTheme.colorScheme.onBackground,
        fontSize = fontSize.sp,
        fontFamily = fontFamily,
        letterSpacing = 0.sp,
        textAlign = readerTextAlign(justifyText),
        lineHeight = (fontSize * lineHeight).sp,
        lineBreak = readerLineBreak(justifyText),
        hyphens = Hyphens.Auto,
    )

fun readerDisplayText(text: String): AnnotatedString = AnnotatedString(text)

/**
 * Returns false only when speech is active and both the current and the target sentence are
 * visible; any other combination scrolls.
 */
fun readerJumpShouldScroll(
    isActivelySpeaking: Boolean,
    currentFullyVisible: Boolean,
    targetFullyVisible: Boolean,
): Boolean = !isActivelySpeaking || !currentFullyVisible || !targetFullyVisible

fun readerLineBreak(justifyText: Boolean): LineBreak =
    if (justifyText) {
        LineBreak(LineBreak.Strategy.HighQuality, LineBreak.Strictness.Normal, LineBreak.WordBreak.Default)
    } else {
        LineBreak.Simple
    }

/**
 * The target is checked first, so if the source and target are the same sentence, the result is
 * SUPPRESS_TARGET.
 */
fun readerNoScrollAction(pending: ReaderNoScrollTarget, activeSentence: Int): ReaderNoScrollAction =
    when (activeSentence) {
        pending.targetSentence -> ReaderNoScrollAction.SUPPRESS_TARGET
        pending.sourceSentence -> ReaderNoScrollAction.WAIT_FOR_TARGET
        else -> ReaderNoScrollAction.CLEAR_STALE
    }

/** Compares positions in root coordinates when the node's root offset is known. */
fun readerPointerMoved(
    downLocal: Offset,
    downNodeInRoot: Offset?,
    currentLocal: Offset,
    currentNodeInRoot: Offset?,
    touchSlop: Float,
): Boolean {
    val downInRoot = if (downNodeInRoot != null) downLocal + downNodeInRoot else downLocal
    // If the node has since detached, the current root offset falls back to the one at down.
    // Example: a finger held still while the node moves up 100 px changes the local y by 100 but
    // leaves the root position unchanged, so no movement is reported.
    val currentInRoot = if (downNodeInRoot != null) {
        currentLocal + (currentNodeInRoot ?: downNodeInRoot)
    } else {
        currentLocal
    }
    // Movement is the straight-line distance, and it must be strictly greater than the slop.
    return (currentInRoot - downInRoot).getDistance() > touchSlop
}

fun readerPressStateAfterEvent(
    moved: Boolean,
    pressed: Boolean,
    elapsedMs: Long,
    longPressTimeoutMs: Long,
): ReaderPressState {
    // Movement overrides everything, and the hold time is checked before release, so a release at
    // or after the timeout still counts as SELECTING.
    if (moved) return ReaderPressState.IGNORE
    if (elapsedMs >= longPressTimeoutMs) return ReaderPressState.SELECTING
    if (!pressed) return ReaderPressState.SHORT_RELEASE
    return ReaderPressState.WAITING
}

/**
 * Classifies each press as move, long hold, double tap, selection clear or single tap and calls
 * the matching callback. Positions are compared in root coordinates so a list that scrolls under a
 * still finger does not count as movement.
 */
@Composable
fun Modifier.readerTapGestures(
    key: Any?,
    onDoubleTap: (Offset) -> Unit,
    onClearSelection: () -> Unit,
    onSingleTap: (Offset) -> Boolean = { false },
): Modifier {
    val doubleTap by rememberUpdatedState(onDoubleTap)
    val clearSelection by rememberUpdatedState(onClearSelection)
    val singleTap by rememberUpdatedState(onSingleTap)
    // Holds the latest layout coordinates, updated on each placement, so the pointer handler can
    // read the node's root position at every event.
    val gestureCoordinates = remember { ReaderGestureCoordinates() }
    return this
        .onGloballyPositioned { gestureCoordinates.value = it }
        .pointerInput(key) {
            // The time of the last single tap persists across gestures while this handler lives; 0
            // means no first tap is waiting.
            var lastTapUptimeMs = 0L
            awaitEachGesture {
                val down = awaitFirstDown(requireUnconsumed = false)
                val downNodeInRoot = gestureCoordinates.value?.takeIf { it.isAttached }?.positionInRoot()
                // Example with a 300 ms timeout: a first tap down at 1000 and this down at 1250
                // make this a second tap.
                val secondTap = lastTapUptimeMs > 0L &&
                    down.uptimeMillis - lastTapUptimeMs <= viewConfiguration.doubleTapTimeoutMillis
                var moved = false
                var state = ReaderPressState.WAITING
                while (state == ReaderPressState.WAITING) {
                    // If the tracked pointer vanishes from the events, the loop ends with state
                    // WAITING and the gesture is ignored.
                    val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                    val currentNodeInRoot = gestureCoordinates.value?.takeIf { it.isAttached }?.positionInRoot()
                    moved = moved || readerPointerMoved(
                        down.position,
                        downNodeInRoot,
                        change.position,
                        currentNodeInRoot,
                        viewConfiguration.touchSlop,
                    )
                    state = readerPressStateAfterEvent(
                        moved,
                        change.pressed,
                        change.uptimeMillis - down.uptimeMillis,
                        viewConfiguration.longPressTimeoutMillis,
                    )
                }
                if (state == ReaderPressState.WAITING) return@awaitEachGesture
                // A down already consumed by another handler is taken as a likely selection, so a
                // plain tap then clears the selection rather than counting as a single tap.
                val outcome = readerTapOutcome(
                    moved = state == ReaderPressState.IGNORE,
                    heldLong = state == ReaderPressState.SELECTING,
                    secondTap = secondTap,
                    selectionLikely = down.isConsumed,
                )
                // Only a single tap records its time, so a double tap needs a single tap just
                // before it; resetting after a double tap keeps a third tap from starting another.
                when (outcome) {
                    ReaderTapOutcome.DOUBLE_TAP -> {
                        lastTapUptimeMs = 0L
                        doubleTap(down.position)
                    }
                    ReaderTapOutcome.SINGLE_TAP -> {
                        lastTapUptimeMs = down.uptimeMillis
                        singleTap(down.position)
                    }
                    ReaderTapOutcome.CLEAR_SELECTION -> {
                        lastTapUptimeMs = 0L
                        clearSelection()
                    }
                    ReaderTapOutcome.IGNORE, ReaderTapOutcome.SELECTING -> lastTapUptimeMs = 0L
                }
            }
        }
}

/**
 * Priority order: movement, long hold, second tap, then likely selection; a second tap therefore
 * wins over clearing a selection.
 */
fun readerTapOutcome(moved: Boolean, heldLong: Boolean, secondTap: Boolean, selectionLikely: Boolean): ReaderTapOutcome {
    if (moved) return ReaderTapOutcome.IGNORE
    if (heldLong) return ReaderTapOutcome.SELECTING
    if (secondTap) return ReaderTapOutcome.DOUBLE_TAP
    if (selectionLikely) return ReaderTapOutcome.CLEAR_SELECTION
    return ReaderTapOutcome.SINGLE_TAP
}

/**
 * Both edges are inclusive, and a viewport with no height counts as not visible.
 */
fun readerTargetFullyVisible(lineTop: Float, lineBottom: Float, viewportTop: Float, viewportHeight: Float): Boolean =
    viewportHeight > 0f && lineTop >= viewportTop && lineBottom <= viewportTop + viewportHeight

fun readerTextAlign(justifyText: Boolean): TextAlign =
    if (justifyText) TextAlign.Justify else TextAlign.Start

/** Returns the index just past the space that follows a sentence end near [preferred]. */
private fun sentenceEndNear(text: String, preferred: Int, forwardLimit: Int, backwardLimit: Int): Int? {
    // A sentence end is '.', '!' or '?' followed by whitespace; punctuation at the very end of the
    // text does not count.
    fun isSentenceEnd(index: Int): Boolean =
        text[index] in ".!?" && index + 1 < text.length && text[index + 1].isWhitespace()

    // Stopping one index before the limit keeps index + 1 within the text; the result index + 2
    // skips the punctuation and one whitespace character.
    val forwardEnd = (forwardLimit - 1).coerceAtMost(text.length - 1)
    for (index in preferred until forwardEnd) {
        if (isSentenceEnd(index)) return index + 2
    }
    // The backward scan starts just before preferred and stops at backwardLimit inclusive.
    for (index in preferred - 1 downTo backwardLimit) {
        if (isSentenceEnd(index)) return index + 2
    }
    return null
}

/**
 * Each timing text is searched from the end of the previous match, so repeated sentences map to
 * successive occurrences. Blank or missing texts are skipped but keep their original index in the
 * TextRange. Example: timings "A." and "B." in "A. B." give 0 until 2 and 3 until 5.
 */
fun sentenceTimingRanges(text: String, timings: List<SentenceTimingInfo>): List<TextRange> {
    var searchFrom = 0
    return timings.mapIndexedNotNull { index, timing ->
        val sentenceText = timing.text
        // Once the search reaches the end of the text, every remaining timing is skipped.
        if (sentenceText.isBlank() || searchFrom >= text.length) return@mapIndexedNotNull null
        val start = text.indexOf(sentenceText, searchFrom).takeIf { it >= 0 } ?: return@mapIndexedNotNull null
        searchFrom = (start + sentenceText.length).coerceAtMost(text.length)
        TextRange(start, searchFrom, sentenceText, index)
    }
}

/**
 * A request is handled once a layout exists and its id differs from the last handled one.
 */
fun shouldConsumeSearchRequest(requestId: Int, consumedRequestId: Int, hasLayout: Boolean): Boolean =
    hasLayout && requestId != consumedRequestId

/**
 * Example: sentence 100 until 130 (length 30) and local 5..9 give 105..109, while local 28..31
 * fails validFor and gives null.
 */
fun spokenWordGlobalRange(sentence: TextRange?, localRange: IntRange?): IntRange? {
    val sentenceLength = sentence?.let { (it.end - it.start).coerceAtLeast(0) } ?: 0
    val local = localRange.validFor(sentenceLength)
    if (sentence == null || local == null) return null
    return (sentence.start + local.first)..(sentence.start + local.last)
}

/**
 * Toggles once per gesture when the average y of the pressed pointers moves more than twice the
 * touch slop below where two pointers were first down, e.g. 16 px for an 8 px slop. It consumes
 * those changes and returns the modifier unchanged when disabled.
 */
@Composable
fun Modifier.twoFingerDragDownToggle(enabled: Boolean, onToggle: () -> Unit): Modifier {
    val toggle by rememberUpdatedState(onToggle)
    if (!enabled) return this
    return pointerInput(Unit) {
        val commitDistance = viewConfiguration.touchSlop * TWO_FINGER_COMMIT_SLOP
        awaitEachGesture {
            awaitFirstDown(requireUnconsumed = false)
            var startY = Float.NaN
            while (true) {
                val pressed = awaitPointerEvent().changes.filter { it.pressed }
                if (pressed.isEmpty()) break
                // Single-pointer events are skipped; the start height is fixed at the first event
                // that has two or more pointers pressed.
                if (pressed.size < 2) continue
                val averageY = pressed.map { it.position.y }.average().toFloat()
                if (startY.isNaN()) startY = averageY
                if (averageY - startY > commitDistance) {
                    pressed.forEach { it.consume() }
                    toggle()
                    break
                }
            }
        }
    }
}

/**
 * Gives true for every length.
 */
fun usesDenseDocumentRenderer(textLength: Int): Boolean = true

/**
 * Both ends must lie in [0, textLength); with length 30, 0..29 passes and 25..30 gives null.
 */
fun IntRange?.validFor(textLength: Int): IntRange? {
    if (this == null || textLength <= 0) return null
    if (first < 0 || last < first || first >= textLength || last >= textLength) return null
    return first..last
}

/** Shifts a word range past the spoken "Footnote: " prefix, which the displayed text does not contain. */
fun wordRangeWithoutNotePrefix(spokenSentence: String?, localRange: IntRange?): IntRange? {
    if (localRange == null) return null
    if (spokenSentence == null || !spokenSentence.startsWith("Footnote: ")) return localRange
    // 10 is the length of "Footnote: ". A word inside the prefix gives null so no word is
    // highlighted, and 12..15 becomes 2..5.
    if (localRange.first < 10) return null
    return (localRange.first - 10)..(localRange.last - 10)
}

/**
 * Target chunk size in characters, passed to denseDocumentRanges.
 */
private const val DENSE_DOCUMENT_CHUNK = 4_096

/** How far below the top edge a followed line sits. */
private const val FOLLOW_TOP_MARGIN_DP = 10

/** Multiple of the touch slop that a two-finger drag must travel downwards before it toggles. */
private const val TWO_FINGER_COMMIT_SLOP = 2f
