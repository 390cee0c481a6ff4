/*
 * Renders the dense reader as a lazy column with one row per entry in ranges, and each row is
 * drawn by DenseRangeItem. A vertical drag on the list reports a user interaction through
 * onFollowOwnershipChange, and the accessibility label carries the active sentence number. The
 * caller owns every piece of state: listState, selectionEpoch, suppressJumpForSentence and
 * pendingNoScroll are passed to every row as shared holders, so their values outlive any single
 * row.
 */
package com.belbelio.app.tts.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.belbelio.app.domain.reader.ReaderFollowOwnership
import com.belbelio.app.tts.domain.model.TextRange

/**
 * Every parameter is handed unchanged to each DenseRangeItem, along with the row index, so a new
 * row input has to be threaded through both signatures.
 */
@Composable
internal fun DenseDocumentContent(
    text: String,
    followOwnership: ReaderFollowOwnership,
    onFollowOwnershipChange: (ReaderFollowOwnership) -> Unit,
    activeSentence: Int,
    listState: LazyListState,
    ranges: List<IntRange>,
    activeSentenceGlobal: IntRange?,
    activeWordRange: IntRange?,
    searchTarget: ReaderSearchTarget?,
    highlightColors: ReaderHighlightColors,
    searchColor: Color,
    sentences: List<TextRange>,
    selectionEpoch: MutableIntState,
    onSingleTap: () -> Unit,
    chunkStyle: TextStyle,
    chunkLayouts: Y.w_2,
    activeChunk: Int,
    activeRange: TextRange?,
    isActivelySpeaking: Boolean,
    onSentenceDoubleTap: (TextRange) -> Unit,
    suppressJumpForSentence: MutableState<Int?>,
    pendingNoScroll: MutableState<Boolean>,
) {
    // The drag handler keeps no copy of the ownership, so the caller has to store the value it
    // receives and pass it back in as followOwnership, or the next drag starts from the old value.
    LazyColumn(
        state = listState,
        modifier = Modifier
            .fillMaxSize()
            .detachReaderFollowOnVerticalDrag(
                text = text,
                onDrag = { onFollowOwnershipChange(followOwnership.onUserInteraction()) },
            )
            .semantics {
                // The label counts from 1: activeSentence 4 gives "sentence 5 highlighted", and
                // any negative value gives just "Reading text".
                val sentence = activeSentence
                E0.u_2.d(
                    this,
                    if (sentence >= 0) "Reading text, sentence ${sentence + 1} highlighted" else "Reading text",
                )
            },
        contentPadding = PaddingValues(0.dp),
    ) {
        // Compose rejects duplicate keys, so two ranges with the same start offset would fail
        // here. Stable offset keys also let existing rows keep their state when ranges are added
        // or removed around them.
        items(
            count = ranges.size,
            // Each row is keyed by the start offset of its range.
            key = { ranges[it].first },
        ) { index ->
            DenseRangeItem(
                index = index,
                ranges = ranges,
                text = text,
                activeSentenceGlobal = activeSentenceGlobal,
                activeWordRange = activeWordRange,
                searchTarget = searchTarget,
                highlightColors = highlightColors,
                searchColor = searchColor,
                sentences = sentences,
                selectionEpoch = selectionEpoch,
                onSingleTap = onSingleTap,
                chunkStyle = chunkStyle,
                chunkLayouts = chunkLayouts,
                listState = listState,
                activeChunk = activeChunk,
                activeRange = activeRange,
                isActivelySpeaking = isActivelySpeaking,
                activeSentence = activeSentence,
                onFollowOwnershipChange = onFollowOwnershipChange,
                followOwnership = followOwnership,
                onSentenceDoubleTap = onSentenceDoubleTap,
                suppressJumpForSentence = suppressJumpForSentence,
                pendingNoScroll = pendingNoScroll,
            )
        }
    }
}
