/*
 * Draws a fenced code block as a single tappable monospace text on a tinted, rounded surface. The
 * code string is wrapped as a plain AnnotatedString, so unlike paragraphs no inline Markdown
 * formatting is applied, and the whole block is matched against sentence ranges from one
 * blockStart.
 */
package com.belbelio.app.tts.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.belbelio.app.domain.importing.MarkdownBlock
import com.belbelio.app.tts.domain.model.TextRange

@Composable
internal fun CodeBlockView(
    block: MarkdownBlock.CodeBlock,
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
    // The surfaceVariant colour and the theme's medium shape set code apart from body text. The 12
    // dp padding sits inside the surface, so the tint extends past the text on every side.
    Surface(
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceVariant
    ) {
        Box(modifier = Modifier.padding(12.dp)) {
            // copy replaces only the font family, so size, colour and every other field of the
            // caller's style carry over. Search selection uses only searchTarget's range, which is
            // null when there is none.
            MarkdownTapText(
                text = AnnotatedString(block.code),
                sentenceRanges = sentenceRanges,
                blockStart = blockStart,
                selectedRange = searchTarget?.range,
                activeSentenceRange = activeSentenceRange,
                activeWordRange = activeWordRange,
                onSentenceDoubleTap = onSentenceDoubleTap,
                onClearSelection = onClearSelection,
                onSingleTap = onSingleTap,
                style = style.copy(fontFamily = FontFamily.Monospace)
            )
        }
    }
}
