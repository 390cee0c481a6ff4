/*
 * Lays out the full reader text as a vertically scrolling column with a gutter, then draws a
 * scrollbar after it in the same box. Three launched effects steer the scroll. The first handles
 * search targets, the second follows the active sentence, and the third revisits follow ownership
 * when a scroll starts or stops. Drags on the text and moves of the scrollbar both report
 * followOwnership.onUserInteraction() through onFollowOwnershipChange. The text layout result,
 * jumpRequested and suppressNextAutoFollow are mutable states shared by the effects and the body,
 * so publishing a new layout reruns all three effects.
 */
package com.belbelio.app.tts.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.belbelio.app.domain.reader.ReaderFollowOwnership
import com.belbelio.app.tts.data.prefs.ReaderFollowAnchor
import com.belbelio.app.tts.domain.model.TextRange
import com.belbelio.app.ui.designsystem.LocalReaderColors

@Composable
internal fun BoxWithConstraintsScope.FullTextDisplayAreaContent(
    searchTarget: ReaderSearchTarget?,
    activeSentenceRange: TextRange?,
    isActivelySpeaking: Boolean,
    followOwnership: ReaderFollowOwnership,
    textLayoutResultState: MutableState<TextLayoutResult?>,
    jumpRequested: MutableState<Boolean>,
    suppressNextAutoFollow: MutableState<Boolean>,
    text: String,
    scrollState: ScrollState,
    jumpAnchor: ReaderFollowAnchor,
    followAnchor: ReaderFollowAnchor,
    onFollowOwnershipChange: (ReaderFollowOwnership) -> Unit,
    consumedSearchRequestId: MutableIntState,
    navigableSentences: List<TextRange>,
    onSelectionBookmark: (TextRange) -> Unit,
    selectionEpoch: MutableIntState,
    fontSize: Float,
    lineSpacing: Float,
    justifyText: Boolean,
    fontFamily: FontFamily,
    highlightColors: ReaderHighlightColors,
    latestTextLayoutResult: State<TextLayoutResult?>,
    latestSentenceRange: State<TextRange?>,
    latestWordRange: State<TextRange?>,
    latestSearchRange: State<TextRange?>,
    searchColor: Color,
    onSingleTap: () -> Unit,
    resolvedActiveSentence: Int,
    displayString: AnnotatedString,
    onSentenceDoubleTap: (Int) -> Unit,
    suppressNextJump: MutableState<Boolean>,
) {
    // The box's maximum height in pixels. It is also a key of the follow effect, so a resize
    // restarts following.
    val viewportHeightPx = constraints.maxHeight.toFloat()
    // A 10 dp margin in pixels for followActiveSentence; at density 2.75 this is 27.5 px.
    val followMarginPx = with(LocalDensity.current) { 10.dp.toPx() }
    val gutterWidth = 2.dp
    // The body works in pixels, so the 2 dp gutter is converted as well; at density 3 this gives 6
    // px.
    val gutterWidthPx = with(LocalDensity.current) { gutterWidth.toPx() }

    // Keyed on the request id rather than the whole target, so a repeated target with a new id
    // still runs. The layout key reruns it once a new layout is published.
    LaunchedEffect(searchTarget?.requestId, textLayoutResultState.value) {
        scrollToSearchTarget(
            searchTarget,
            text,
            onFollowOwnershipChange,
            followOwnership,
            scrollState,
            textLayoutResultState,
            consumedSearchRequestId,
        )
    }

    // A change to any key cancels the running follow coroutine and starts a new one, so a follow
    // in progress never finishes against old values.
    LaunchedEffect(
        activeSentenceRange,
        textLayoutResultState.value,
        isActivelySpeaking,
        followOwnership,
        jumpRequested.value,
        viewportHeightPx,
    ) {
        followActiveSentence(
            activeSentenceRange,
            followOwnership,
            text,
            scrollState,
            jumpAnchor,
            followAnchor,
            viewportHeightPx,
            followMarginPx,
            textLayoutResultState,
            jumpRequested,
            suppressNextAutoFollow,
        )
    }

    // The effect below outlives recompositions, so it reads the newest ownership through this state.
    val latestFollowOwnership = rememberUpdatedState(followOwnership)
    // isScrollInProgress as a key runs this once when a scroll begins and again when it ends.
    // Ownership is not a key, so it is read from the updated state instead.
    LaunchedEffect(scrollState.isScrollInProgress, activeSentenceRange, textLayoutResultState.value) {
        updateFollowAfterScroll(
            scrollState,
            activeSentenceRange,
            text,
            viewportHeightPx,
            followAnchor,
            onFollowOwnershipChange,
            latestFollowOwnership,
            textLayoutResultState,
        )
    }

    // The drag detector comes before verticalScroll, which makes it the outer pointer handler
    // around the scroll.
    val scrollingModifier = Modifier
        .fillMaxSize()
        .detachReaderFollowOnVerticalDrag(text) {
            // Reads followOwnership from the latest composition, because the detector calls the
            // newest lambda through rememberUpdatedState.
            onFollowOwnershipChange(followOwnership.onUserInteraction())
        }
        .verticalScroll(scrollState)
    val columnModifier = androidx.compose.foundation.layout.c_2.i(
        scrollingModifier,
        LocalReaderColors.current.gutter,
        gutterWidth,
    )

    Column(modifier = columnModifier) {
        // A new selection epoch rebuilds the selection container from scratch.
        key(selectionEpoch.intValue) {
            ReaderSelectionContainer(text, navigableSentences, onSelectionBookmark) {
                ReaderFullTextBody(
                    fontSize = fontSize,
                    lineSpacing = lineSpacing,
                    justifyText = justifyText,
                    fontFamily = fontFamily,
                    textLayoutResultState = textLayoutResultState,
                    highlightColors = highlightColors,
                    latestTextLayoutResult = latestTextLayoutResult,
                    latestSentenceRange = latestSentenceRange,
                    latestWordRange = latestWordRange,
                    latestSearchRange = latestSearchRange,
                    searchColor = searchColor,
                    navigableSentences = navigableSentences,
                    selectionEpoch = selectionEpoch,
                    onSingleTap = onSingleTap,
                    resolvedActiveSentence = resolvedActiveSentence,
                    displayString = displayString,
                    text = text,
                    gutterWidthPx = gutterWidthPx,
                    scrollState = scrollState,
                    viewportHeightPx = viewportHeightPx,
                    activeSentenceRange = activeSentenceRange,
                    isActivelySpeaking = isActivelySpeaking,
                    onFollowOwnershipChange = onFollowOwnershipChange,
                    followOwnership = followOwnership,
                    onSentenceDoubleTap = onSentenceDoubleTap,
                    suppressNextJump = suppressNextJump,
                    suppressNextAutoFollow = suppressNextAutoFollow,
                )
            }
        }
    }

    // Scroll position as a share of its range; value 300 of maxValue 1200 gives 0.25. The check
    // avoids dividing by zero when the content fits.
    val scrollFraction =
        if (scrollState.maxValue > 0) scrollState.value.toFloat() / scrollState.maxValue else 0f
    val scrollable = scrollState.maxValue > 0
    // The scrollbar takes the viewport height in dp, so the pixel height is converted back.
    val viewportHeight = with(LocalDensity.current) { viewportHeightPx.toDp() }
    ReaderScrollbar(
        scrollFraction,
        scrollable,
        { fraction ->
            onFollowOwnershipChange(followOwnership.onUserInteraction())
            // Turns the fraction into an absolute offset and dispatches only the difference
            // without animation. Fraction 0.5 with maxValue 1200 and value 300 dispatches 300,
            // which lands at 600.
            scrollState.dispatchRawDelta(fraction * scrollState.maxValue - scrollState.value)
        },
        viewportHeight,
    )
}
