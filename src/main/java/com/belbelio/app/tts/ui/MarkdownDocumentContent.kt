/*
 * Renders a parsed Markdown document as a lazy list with one item per block, styling headings
 * apart from body text. Each item passes its block, the block's start offset in the source, and
 * the sentence, search, and active speech ranges to MarkdownBlockView. The follow-target key state
 * and the measured-span state are shared with the caller: items read the current key and write the
 * measured span back through lambdas. Vertical drags change follow ownership through the supplied
 * callback.
 */
package com.belbelio.app.tts.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belbelio.app.domain.importing.MarkdownBlock
import com.belbelio.app.domain.importing.MarkdownDocument
import com.belbelio.app.domain.reader.ReaderFollowOwnership
import com.belbelio.app.tts.domain.model.TextRange
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

/**
 * blockRanges must hold at least one entry per document block, since each item indexes it by block
 * position. Passing null for onSingleTap becomes a no-op tap handler.
 */
@Composable
internal fun MarkdownDocumentContent(
    source: String,
    document: MarkdownDocument,
    blockRanges: List<IntRange>,
    sentenceRanges: List<TextRange>,
    searchTarget: ReaderSearchTarget?,
    listState: LazyListState,
    fontSize: Float,
    fontFamily: FontFamily,
    lineSpacing: Float,
    justifyText: Boolean,
    activeSentenceRange: IntRange?,
    activeWordRange: IntRange?,
    followOwnership: ReaderFollowOwnership,
    onFollowOwnershipChange: (ReaderFollowOwnership) -> Unit,
    handleSentenceDoubleTap: (Any?) -> Unit,
    clearSelection: () -> Unit,
    onSingleTap: (() -> Unit)?,
    followTargetKey: MarkdownFollowTargetKey?,
    currentFollowTargetKeyState: State<MarkdownFollowTargetKey?>,
    measuredFollowTargetState: MutableState<MeasuredMarkdownFollowTarget?>,
) {
    // A vertical drag by the user hands follow ownership over to the user.
    val onVerticalDrag = remember(onFollowOwnershipChange, followOwnership) {
        { onFollowOwnershipChange(followOwnership.onUserInteraction()) }
    }
    // Keying the remembered lambda on followOwnership means each drag reports the transition from
    // the current ownership rather than from a stale captured value.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .detachReaderFollowOnVerticalDrag(source, onVerticalDrag)
            .semantics {
                // Gives accessibility services a label for the whole scrolling list.
                contentDescription = "Markdown document"
            },
        state = listState,
        contentPadding = PaddingValues(vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // Items are keyed by block position, so item identity follows the block's index in the
        // list.
        items(
            count = document.blocks.size,
            key = { index -> index }
        ) { index ->
            val block = document.blocks[index]
            // The block's first source offset lets the block view map its local text positions
            // onto document-wide sentence and word ranges.
            val blockStart = blockRanges[index].first
            val style = if (block is MarkdownBlock.Heading) {
                // The heading line height is 1.3 times the scaled font size; with an 18 sp base
                // and a multiplier of 1.5, the heading is 27 sp with a 35.1 sp line height.
                val headingMultiplier = markdownHeadingScale(block.level)
                val headingFontSize = (fontSize * headingMultiplier).sp
                val headingLineHeight = (fontSize * headingMultiplier * 1.3f).sp
                MaterialTheme.typography.headlineMedium.copy(
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = headingFontSize,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = fontFamily,
                    lineHeight = headingLineHeight
                )
            } else {
                // Non-heading blocks all share the reader body style built from the user's size,
                // spacing, justification and font settings.
                readerBodyStyle(fontSize, lineSpacing, justifyText, fontFamily)
            }
            // Headings get 18 dp of space above and 4 dp below, on top of the list's 6 dp spacing
            // between items.
            Surface(
                modifier = Modifier.fillMaxWidth().padding(
                    start = 0.dp,
                    top = if (block is MarkdownBlock.Heading) 18.dp else 0.dp,
                    end = 0.dp,
                    bottom = if (block is MarkdownBlock.Heading) 4.dp else 0.dp
                ),
                shape = MaterialTheme.shapes.small,
                color = Color.Transparent
            ) {
                // The last two arguments are lambdas, so the follow-key state is read and the
                // measured span is written only when the block view calls them, not while this
                // item composes.
                MarkdownBlockView(
                    block,
                    blockStart,
                    sentenceRanges,
                    searchTarget,
                    activeSentenceRange,
                    activeWordRange,
                    handleSentenceDoubleTap,
                    clearSelection,
                    onSingleTap ?: {},
                    style,
                    followTargetKey,
                    index,
                    { currentFollowTargetKeyState.value },
                    { measuredFollowTargetState.value = it }
                )
            }
        }
    }
}
