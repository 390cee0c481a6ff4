/*
 * Renders one parsed Markdown block in the reader by picking a composable for each block kind and
 * passing the same sentence, search, highlight and tap wiring down to it. Every child gets
 * blockStart, so its text offsets can be matched against sentence and highlight ranges that span
 * the whole document. List lines shift that offset line by line. Only headings and paragraphs take
 * part in follow-target measurement. They report a span only when the follow key names this
 * block's index and is still the current key when the measurement arrives.
 */
package com.belbelio.app.tts.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.belbelio.app.domain.importing.MarkdownBlock
import com.belbelio.app.domain.importing.markdownListItemLines
import com.belbelio.app.domain.importing.markdownListItemStarts
import com.belbelio.app.tts.domain.model.TextRange

/**
 * currentFollowTargetKey is a function rather than a value, so the check made after layout sees
 * the latest key instead of the one captured when this block was composed.
 */
@Composable
internal fun MarkdownBlockView(
    block: MarkdownBlock,
    blockStart: Int,
    sentenceRanges: List<TextRange>,
    searchTarget: ReaderSearchTarget?,
    activeSentenceRange: IntRange?,
    activeWordRange: IntRange?,
    onSentenceDoubleTap: (Int) -> Unit,
    onClearSelection: () -> Unit,
    onSingleTap: () -> Unit,
    style: TextStyle,
    followTargetKey: MarkdownFollowTargetKey?,
    followTargetBlockIndex: Int,
    currentFollowTargetKey: () -> MarkdownFollowTargetKey?,
    onMeasuredFollowTarget: (MeasuredMarkdownFollowTarget?) -> Unit
) {
    // Code blocks and quotes receive the whole searchTarget, while the other kinds get only its
    // range, which is null when there is no target. Code, quote, list and table blocks get no
    // follow-target parameters, so they never call onMeasuredFollowTarget.
    when (block) {
        is MarkdownBlock.CodeBlock -> CodeBlockView(
            block = block,
            blockStart = blockStart,
            sentenceRanges = sentenceRanges,
            searchTarget = searchTarget,
            activeSentenceRange = activeSentenceRange,
            activeWordRange = activeWordRange,
            onSentenceDoubleTap = onSentenceDoubleTap,
            onClearSelection = onClearSelection,
            onSingleTap = onSingleTap,
            style = style
        )
        is MarkdownBlock.Quote -> QuoteBlockView(
            block = block,
            blockStart = blockStart,
            sentenceRanges = sentenceRanges,
            searchTarget = searchTarget,
            activeSentenceRange = activeSentenceRange,
            activeWordRange = activeWordRange,
            onSentenceDoubleTap = onSentenceDoubleTap,
            onClearSelection = onClearSelection,
            onSingleTap = onSingleTap,
            style = style
        )
        is MarkdownBlock.ListBlock -> {
            // Keyed on block, so the lines are split again only when a different block arrives,
            // not on every recomposition caused by highlight or search changes.
            val lines = remember(block) { markdownListItemLines(block) }
            // starts must hold an entry for every index of lines, because starts[index] is read
            // below. Each entry is added to blockStart: with blockStart 100 and starts[1] = 12,
            // the second line is matched against sentence ranges from offset 112.
            val starts = remember(lines) { markdownListItemStarts(lines) }
            Column(modifier = Modifier.fillMaxWidth()) {
                // Each line is one MarkdownTapText inside a Box whose start padding is
                // levelAt(index) times 18 dp, so a value of 2 indents that line by 36 dp.
                lines.forEachIndexed { index, line ->
                    Box(modifier = Modifier.padding(start = (block.levelAt(index) * 18).dp)) {
                        MarkdownTapText(
                            text = AnnotatedString(line),
                            sentenceRanges = sentenceRanges,
                            blockStart = blockStart + starts[index],
                            selectedRange = searchTarget?.range,
                            activeSentenceRange = activeSentenceRange,
                            activeWordRange = activeWordRange,
                            onSentenceDoubleTap = onSentenceDoubleTap,
                            onClearSelection = onClearSelection,
                            onSingleTap = onSingleTap,
                            style = style
                        )
                    }
                }
            }
        }

        is MarkdownBlock.Table -> MarkdownTableBlock(
            block = block,
            blockStart = blockStart,
            sentenceRanges = sentenceRanges,
            selectedRange = searchTarget?.range,
            activeSentenceRange = activeSentenceRange,
            activeWordRange = activeWordRange,
            onSentenceDoubleTap = onSentenceDoubleTap,
            onClearSelection = onClearSelection,
            onSingleTap = onSingleTap,
            style = style
        )
        is MarkdownBlock.Heading -> MarkdownInlineText(
            content = block.content,
            sentenceRanges = sentenceRanges,
            blockStart = blockStart,
            selectedRange = searchTarget?.range,
            activeSentenceRange = activeSentenceRange,
            activeWordRange = activeWordRange,
            // Only the block holding the current follow target reports its measured span.
            onMeasuredFollowTarget = { span ->
                val key = followTargetKey.takeIf { it?.blockIndex == followTargetBlockIndex }
                if (key != null && key == currentFollowTargetKey()) {
                    // takeIf drops the key when it is null or its blockIndex differs.
                    // currentFollowTargetKey() is read only when the span arrives, so a span
                    // measured for a key that has since been replaced is discarded.
                    onMeasuredFollowTarget(MeasuredMarkdownFollowTarget(key, span))
                }
            },
            onSentenceDoubleTap = onSentenceDoubleTap,
            onClearSelection = onClearSelection,
            onSingleTap = onSingleTap,
            style = style
        )
        is MarkdownBlock.Paragraph -> MarkdownInlineText(
            content = block.content,
            sentenceRanges = sentenceRanges,
            blockStart = blockStart,
            selectedRange = searchTarget?.range,
            activeSentenceRange = activeSentenceRange,
            activeWordRange = activeWordRange,
            onMeasuredFollowTarget = { span ->
                val key = followTargetKey.takeIf { it?.blockIndex == followTargetBlockIndex }
                if (key != null && key == currentFollowTargetKey()) {
                    // Same gate as for headings: a paragraph reports its span only while the key
                    // for this block index is still current.
                    onMeasuredFollowTarget(MeasuredMarkdownFollowTarget(key, span))
                }
            },
            onSentenceDoubleTap = onSentenceDoubleTap,
            onClearSelection = onClearSelection,
            onSingleTap = onSingleTap,
            style = style
        )
    }
}
