/*
 * Draws a block quote as Markdown inline text inside a small-shaped surface tinted with the
 * theme's secondaryContainer colour. Offsets, highlights and taps pass straight through with the
 * block's own blockStart, because the quote content is rendered as one piece rather than split
 * into lines.
 */
package com.belbelio.app.tts.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.belbelio.app.domain.importing.MarkdownBlock
import com.belbelio.app.tts.domain.model.TextRange

@Composable
internal fun QuoteBlockView(
    block: MarkdownBlock.Quote,
    blockStart: Int,
    sentenceRanges: List<TextRange>,
    searchTarget: ReaderSearchTarget?,
    activeSentenceRange: IntRange?,
    activeWordRange: IntRange?,
    onSentenceDoubleTap: (Int) -> Unit,
    onClearSelection: () -> Unit,
    onSingleTap: () -> Unit,
    style: TextStyle
) {
    // The small shape and secondaryContainer colour keep quotes visually distinct from code
    // blocks, which use the medium shape and surfaceVariant.
    Surface(
        shape = MaterialTheme.shapes.small,
        color = MaterialTheme.colorScheme.secondaryContainer
    ) {
        Box(modifier = Modifier.padding(12.dp)) {
            // No onMeasuredFollowTarget is passed here, so a quote never reports a follow-target
            // span, even when the follow key points at its block index.
            MarkdownInlineText(
                content = block.content,
                sentenceRanges = sentenceRanges,
                blockStart = blockStart,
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
