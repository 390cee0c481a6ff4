/*
 * Paints sentence, search and word highlight rectangles behind laid-out text. drawReaderHighlights
 * reads the layout and ranges inside the draw block. It passes the sentence and search ranges
 * through trimToVisible and the word range through snapToWordBoundaries. It hands each range to
 * drawReaderHighlightsPaint in the order sentence, search, word, so later fills cover earlier
 * ones. The painter walks every line a range touches and corrects its edges for justified text. A
 * debug flag adds edge stripes and word-boundary ticks.
 */
package com.belbelio.app.tts.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.style.TextAlign
import com.belbelio.app.service.semanticWordRangesOf
import com.belbelio.app.service.snapToWordBoundaries
import com.belbelio.app.service.trimToVisible
import com.belbelio.app.ui.designsystem.LocalReaderColors

/** Cümle, arama ve kelime vurgularını metnin arkasına çizer. */
fun Modifier.drawReaderHighlights(
    colors: ReaderHighlightColors,
    layout: () -> TextLayoutResult?,
    sentence: () -> IntRange?,
    word: () -> IntRange?,
    search: () -> IntRange? = { null },
    searchColor: Color = Color.Unspecified,
): Modifier = drawBehind {
    // A null layout, as before the first measurement, draws nothing.
    val measured = layout() ?: return@drawBehind
    val text = measured.layoutInput.text.text
    val length = text.length
    // Empty text returns early, so the offset lookups below never run on an empty layout.
    if (length == 0) return@drawBehind
    val annotatedString = measured.layoutInput.text
    val justifyMode = measured.layoutInput.style.textAlign == TextAlign.Justify
    val lineWidth = measured.multiParagraph.width
    // This trimmed sentence range is kept because the word-skip check further down needs it too.
    val visibleSentence = trimToVisible(text, sentence())
    drawReaderHighlightsPaint(
        length, measured, annotatedString, text, lineWidth, justifyMode,
        this, visibleSentence, colors.sentence,
    )
    val visibleSearch = trimToVisible(annotatedString.text, search())
    // searchColor defaults to Color.Unspecified, which makes the painter return at once, so search
    // highlighting stays off unless a caller passes a color.
    drawReaderHighlightsPaint(
        length, measured, annotatedString, text, lineWidth, justifyMode,
        this, visibleSearch, searchColor,
    )
    // Hata ayıklama: yerleşim kenarları ve cümledeki kelime sınırları.
    if (ReaderDebugOverlay.showLayoutEdges) {
        // Debug marks are one pixel wide, drawn at the left and right layout edges.
        val stripe = 1f
        val bottom = measured.size.height.toFloat()
        drawRect(
            colors.word, topLeft = Offset(0f, 0f),
            size = Size(stripe, bottom),
        )
        drawRect(
            colors.word, topLeft = Offset(lineWidth - stripe, 0f),
            size = Size(stripe, bottom),
        )
        val selectionRange = trimToVisible(text, sentence())
        if (selectionRange != null) {
            // The range's last index is inclusive, so one is added to get the exclusive substring
            // end, capped at the text length.
            val selectionEnd = (selectionRange.last + 1).coerceAtMost(length)
            val selectionStart = selectionRange.first
            val selectedText = text.substring(selectionStart, selectionEnd)
            // Word ranges are relative to the substring and are shifted back by selectionStart.
            // For a sentence starting at 10, a word 0..3 gets ticks at offsets 10 and 14.
            semanticWordRangesOf(selectedText).forEach { range ->
                val wordStart = range.first + selectionStart
                val wordEnd = range.last + selectionStart + 1
                for (offset in intArrayOf(wordStart, wordEnd)) {
                    // Offsets at either text end, at a line start or at a line's visible end are
                    // skipped, so ticks only mark boundaries inside a line.
                    if (offset <= 0 || offset >= length) continue
                    val line = measured.getLineForOffset(offset)
                    if (offset <= measured.getLineStart(line)) continue
                    if (offset >= measured.getLineEnd(line, true)) continue
                    val x = measured.getHorizontalPosition(offset, true)
                    val top = measured.getLineTop(line)
                    // Each tick covers the top 35% of the line height.
                    val height = measured.getLineBottom(line) - top
                    drawRect(
                        colors.word, topLeft = Offset(x, top),
                        size = Size(stripe, height * 0.35f),
                    )
                }
            }
        }
    }
    val wordRange = snapToWordBoundaries(text, word())
    // The word is skipped only when both it and the sentence band exist, since painting it would
    // just repeat the band's shape.
    if (wordRange != null && visibleSentence != null &&
        wordFillsItsBandLine(measured, text, wordRange, visibleSentence)
    ) return@drawBehind // kelime satırdaki cümle bandını zaten tamamen kaplıyor
    drawReaderHighlightsPaint(
        length, measured, annotatedString, text, lineWidth, justifyMode,
        this, wordRange, colors.word,
    )
}

/** [range] aralığını satır satır, iki yana yaslamayı hesaba katarak [color] ile boyar. */
private fun drawReaderHighlightsPaint(
    textLength: Int,
    measured: TextLayoutResult,
    annotatedString: AnnotatedString,
    text: String,
    lineWidth: Float,
    justifyMode: Boolean,
    drawScope: DrawScope,
    range: IntRange?,
    color: Color,
) {
    // Color.Unspecified switches a layer off.
    if (range == null || color == Color.Unspecified) return
    val start = range.first.coerceIn(0, textLength)
    // The end is clamped to at least start, so a reversed range collapses to empty. For 5..2,
    // start is 5 and the end is coerced from 3 up to 5, so it returns.
    val endExclusive = (range.last + 1).coerceIn(start, textLength)
    if (endExclusive <= start) return
    val startLine = measured.getLineForOffset(start)
    // The last included character picks the end line, so a range ending exactly at a line break
    // does not reach the next line.
    val endLine = measured.getLineForOffset(endExclusive - 1)
    for (line in startLine..endLine) {
        val lineStart = measured.getLineStart(line)
        // visibleEnd = true leaves out trailing whitespace. Lines where highlightSpanForLine
        // yields null are skipped.
        val lineEndExclusive = measured.getLineEnd(line, true)
        val span = highlightSpanForLine(
            annotatedString, start, endExclusive, lineStart, lineEndExclusive,
        ) ?: continue
        // This end includes trailing whitespace and is used to detect a real newline.
        val lineEnd = measured.getLineEnd(line, false)
        val lineRight = measured.getLineRight(line)
        val lastLine = line == measured.multiParagraph.lineCount - 1
        // Satır gerçek bir '\n' ile mi bitiyor.
        val endsWithNewline = lineEnd > lineStart && lineEnd <= textLength &&
            text[lineEnd - 1] == '\n'
        val canJustify = lineCanBeJustified(justifyMode, lastLine, endsWithNewline)
        val firstVisibleCharRight =
            if (lineStart + 1 <= lineEndExclusive && lineEndExclusive < lineEnd) {
                measured.getHorizontalPosition(lineEndExclusive, true)
            } else Float.NaN
        val lastVisibleCharAdvance =
            if (lineEndExclusive > lineStart) {
                // getBoundingBox is wrapped so that any exception becomes NaN instead of aborting
                // the draw.
                runCatching { measured.getBoundingBox(lineEndExclusive - 1).right }
                    .getOrDefault(Float.NaN)
            } else Float.NaN
        val justificationMetrics = paintedLineMetrics(
            text, lineStart, lineEndExclusive, lineRight, lineWidth,
            canJustify, firstVisibleCharRight, lastVisibleCharAdvance,
        )
        // A span starting inside the line uses its caret x plus the justification shift. Otherwise
        // it starts at the line's left edge.
        val left =
            if (span.start > lineStart) {
                measured.getHorizontalPosition(span.start, true) +
                    caretJustificationShiftPx(text, lineStart, span.start, justificationMetrics)
            } else measured.getLineLeft(line)
        // A span reaching the visible end uses flushRightPx when it is non-null, else the line's
        // right edge.
        val right =
            if (span.endExclusive < lineEndExclusive) {
                measured.getHorizontalPosition(span.endExclusive, true) +
                    caretJustificationShiftPx(
                        text, lineStart, span.endExclusive, justificationMetrics,
                    )
            } else justificationMetrics.flushRightPx ?: measured.getLineRight(line)
        // Taking min and max orders the edges even when right < left, and the width is kept
        // non-negative.
        val x = kotlin.math.min(left, right)
        val top = measured.getLineTop(line)
        val bottom = measured.getLineBottom(line)
        drawScope.drawRect(
            color = color,
            topLeft = Offset(x, top),
            size = Size((kotlin.math.max(left, right) - x).coerceAtLeast(0f), bottom - top),
        )
    }
}

/**
 * The colors are rebuilt only when the reader palette or onBackground changes. onBackground is
 * passed as the third argument.
 */
@Composable
fun rememberReaderHighlightColors(): ReaderHighlightColors {
    val reader = LocalReaderColors.current
    val accent = MaterialTheme.colorScheme.onBackground
    return remember(reader, accent) {
        ReaderHighlightColors(reader.sentenceHighlight, reader.wordHighlight, accent)
    }
}

/**
 * Kelime tek bir satıra düşüyor ve o satırdaki (boşlukları kırpılmış) cümle bandını
 * baştan sona kaplıyorsa true.
 */
private fun wordFillsItsBandLine(
    textLayout: TextLayoutResult,
    text: String,
    word: IntRange,
    sentence: IntRange,
): Boolean {
    // A word spanning two lines never counts as filling a band.
    val wordLine = textLayout.getLineForOffset(word.first)
    if (wordLine != textLayout.getLineForOffset(word.last)) return false
    val lineStart = kotlin.math.max(textLayout.getLineStart(wordLine), sentence.first)
    val lineEnd = kotlin.math.min(textLayout.getLineEnd(wordLine, true), sentence.last + 1)
    // Bandın iki ucundaki boşlukları kırp.
    var s = lineStart
    var e = lineEnd
    while (s < e && text[s].isWhitespace()) s++
    while (e > s && text[e - 1].isWhitespace()) e--
    if (e <= s) return false
    // The word must cover the trimmed band from its first to its last character.
    return word.first <= s && word.last >= e - 1
}
