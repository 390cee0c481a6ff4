/*
 * Draws the reader's body text as one BasicText whose modifier chain adds bookmark layout,
 * sentence, word and search highlights, tap gestures and an accessibility description. Each new
 * layout is written into textLayoutResultState, which the bookmark modifier reads lazily, while
 * highlight drawing and double tap read latestTextLayoutResult. A double tap turns the tap point
 * into a character offset and finds the navigable sentence holding it. It then checks whether that
 * sentence and the currently spoken one fit the viewport, sets the suppression flags and follow
 * ownership, and reports the sentence index. A single tap is passed to onSingleTap and reported as
 * handled.
 */
package com.belbelio.app.tts.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontFamily
import com.belbelio.app.domain.reader.ReaderFollowOwnership
import com.belbelio.app.tts.domain.model.TextRange

/**
 * Plain-typed parameters such as isActivelySpeaking, activeSentenceRange, followOwnership and
 * resolvedActiveSentence are fixed for this instance, while State and MutableState parameters are
 * read each time a lambda runs, so only the latter follow changes without a new instance.
 */
internal class FullTextDisplayBody(
    private val fontSize: Float,
    private val lineSpacing: Float,
    private val justifyText: Boolean,
    private val fontFamily: FontFamily,
    private val textLayoutResultState: MutableState<TextLayoutResult?>,
    private val highlightColors: ReaderHighlightColors,
    private val latestTextLayoutResult: State<TextLayoutResult?>,
    private val latestSentenceRange: State<IntRange?>,
    private val latestWordRange: State<IntRange?>,
    private val latestSearchRange: State<IntRange?>,
    private val searchColor: Color,
    private val navigableSentences: List<TextRange>,
    private val selectionEpoch: MutableIntState,
    private val onSingleTap: () -> Unit,
    private val resolvedActiveSentence: Int,
    private val displayString: AnnotatedString,
    private val text: String,
    private val textTopPaddingPx: Float,
    private val scrollState: ScrollState,
    private val viewportHeight: Float,
    private val activeSentenceRange: TextRange?,
    private val isActivelySpeaking: Boolean,
    private val onFollowOwnershipChange: (ReaderFollowOwnership) -> Unit,
    private val followOwnership: ReaderFollowOwnership,
    private val onSentenceDoubleTap: (Int) -> Unit,
    private val suppressNextJump: MutableState<Boolean>,
    private val suppressNextAutoFollow: MutableState<Boolean>
) {
    /**
     * Declared as an operator so a holder composes it by calling the instance like a function; it
     * keeps no state beyond the captured parameters.
     */
    @Composable
    operator fun invoke() {
        // The double-tap lookup is half-open: with sentences [0,20) and [20,45), offset 20 falls
        // in index 1, and an offset outside every sentence, a missing layout or empty text ends
        // the gesture with no callbacks. The suppression flags and ownership change are set before
        // onSentenceDoubleTap, so its handler already sees them; suppressNextJump holds the
        // negation of readerJumpShouldScroll.
        BasicText(
            text = displayString,
            style = readerBodyStyle(fontSize, lineSpacing, justifyText, fontFamily),
            modifier = Modifier
                .selectionBookmarkLayout(0) { textLayoutResultState.value }
                .fillMaxWidth()
                .drawReaderHighlights(
                    highlightColors = highlightColors,
                    fullTextLayoutResult = { latestTextLayoutResult.value },
                    sentenceRangeState = { latestSentenceRange.value },
                    wordRangeState = { latestWordRange.value },
                    searchRangeState = { latestSearchRange.value },
                    searchColor = searchColor,
                )
                .readerTapGestures(
                    navigableSentences = navigableSentences,
                    onSelectionStart = { selectionEpoch.intValue = selectionEpoch.intValue + 1 },
                    onDoubleTap = { tap ->
                        val layout = latestTextLayoutResult.value
                        if (layout == null || text.length <= 0) return@readerTapGestures
                        val mappedOffset = layout.multiParagraph.getOffsetForPosition(tap)
                        val sentenceIndex = navigableSentences.indexOfFirst { sentence ->
                            mappedOffset < sentence.end && sentence.start <= mappedOffset
                        }
                        if (sentenceIndex < 0) return@readerTapGestures

                        val range = navigableSentences[sentenceIndex]
                        val startBox = layout.getLineForOffset(range.start)
                        val endBox = layout.getLineForOffset((range.end - 1).coerceIn(range.start, text.lastIndex))
                        val top = layout.multiParagraph.getLineTop(startBox) + textTopPaddingPx
                        val bottom = layout.multiParagraph.getLineBottom(endBox) + textTopPaddingPx
                        val targetVisible = readerTargetFullyVisible(
                            targetTop = top,
                            targetBottom = bottom,
                            scrollPosition = scrollState.value,
                            viewportHeight = viewportHeight,
                        )
                        val currentSpeechVisible = activeSentenceRange?.let { currentRange ->
                            val currentStartBox = layout.getLineForOffset(currentRange.start)
                            // The last character is end - 1 clamped into [start, lastIndex]: an
                            // empty range 30..30 checks offset 30 alone, and a range ending at 50
                            // in 40-character text checks offset 39.
                            val currentEndBox = layout.getLineForOffset(
                                (currentRange.end - 1).coerceIn(currentRange.start, text.lastIndex)
                            )
                            // Both bounds get textTopPaddingPx added just as the target's did, so
                            // the two checks use the same vertical frame; with no active sentence
                            // the Elvis below makes this false.
                            readerTargetFullyVisible(
                                targetTop = layout.multiParagraph.getLineTop(currentStartBox) + textTopPaddingPx,
                                targetBottom = layout.multiParagraph.getLineBottom(currentEndBox) + textTopPaddingPx,
                                scrollPosition = scrollState.value,
                                viewportHeight = viewportHeight,
                            )
                        } ?: false
                        suppressNextJump.value = !readerJumpShouldScroll(
                            isPlaybackOngoing = isActivelySpeaking,
                            currentSpeechVisible = currentSpeechVisible,
                            targetVisible = targetVisible,
                        )
                        onFollowOwnershipChange(followOwnership.onJumpToSpokenText())
                        suppressNextAutoFollow.value = true
                        onSentenceDoubleTap(sentenceIndex)
                    },
                    onSingleTap = {
                        onSingleTap()
                        true
                    },
                )
                .semantics {
                    // resolvedActiveSentence is zero-based with negatives meaning none, so 0 is
                    // announced as sentence 1 and -1 drops the sentence part.
                    val activeSentenceNumber = resolvedActiveSentence.takeIf { it >= 0 }?.plus(1)
                    contentDescription = if (activeSentenceNumber != null) {
                        "Reading text, sentence $activeSentenceNumber highlighted"
                    } else {
                        "Reading text"
                    }
                },
            onTextLayout = { result -> textLayoutResultState.value = result },
        )
    }
}
