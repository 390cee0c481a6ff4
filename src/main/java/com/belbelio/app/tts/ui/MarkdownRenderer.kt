/*
 * Renders a Markdown document for reading along with speech, with every highlight tied to offsets
 * in one shared speech text. buildMarkdownRenderModel parses the source the way playback does,
 * splits the speech text into sentences and finds each block's range in it. MarkdownDocumentView
 * keeps that model, places the spoken sentence and word on it, and lists heading chapters. It also
 * runs the auto-follow, jump and search scrolls on one LazyListState before handing drawing to
 * MarkdownDocumentContent. Block text goes through MarkdownInlineText and MarkdownTapText, which
 * turn document ranges into block-local ones by subtracting blockStart; tables first work out a
 * start for each cell inside the row speeches.
 */
package com.belbelio.app.tts.ui

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.belbelio.app.domain.importing.FootnoteHandling
import com.belbelio.app.domain.importing.InlineSpan
import com.belbelio.app.domain.importing.InlineStyle
import com.belbelio.app.domain.importing.MarkdownBlock
import com.belbelio.app.domain.importing.markdownPlaybackDocument
import com.belbelio.app.domain.importing.markdownTableRowSpeeches
import com.belbelio.app.domain.importing.plainText
import com.belbelio.app.domain.importing.speechText
import com.belbelio.app.domain.importing.visibleTextSpans
import com.belbelio.app.domain.reader.ReaderFollowOwnership
import com.belbelio.app.tts.data.prefs.ReaderFollowAnchor
import com.belbelio.app.tts.domain.model.TextRange
import com.belbelio.app.tts.domain.util.SentenceParser

/** Text size of a heading relative to body text; levels past 4 are body size. */
fun markdownHeadingScale(level: Int): Float = when (level) {
    // For example, a level 1 heading is drawn at one and a half times the body size, and zero or
    // negative levels fall to body size through the else branch.
    1 -> 1.5f
    2 -> 1.35f
    3 -> 1.2f
    4 -> 1.1f
    else -> 1f
}

/**
 * Parses [source] as the playback does (footnotes projected per [footnotes]), splits its speech
 * text into sentences, and finds where each block's text starts and ends in the speech text.
 */
fun buildMarkdownRenderModel(source: String, footnotes: FootnoteHandling): MarkdownRenderModel {
    val document = markdownPlaybackDocument(source, footnotes)
    val speech = document.speechText
    // The search moves forward only, so a block is looked for after the previous block's end and
    // repeated texts map to successive occurrences.
    var cursor = 0
    val blockRanges = document.blocks.map { block ->
        val text = speechText(block).trim()
        // A block whose trimmed text is empty is not searched and gets an empty range at the
        // cursor.
        val found = if (text.isEmpty()) -1 else speech.indexOf(text, cursor)
        // A text that cannot be found is placed at the cursor, clamped so the range stays inside
        // the speech text.
        val start = if (found >= 0) found else cursor.coerceAtMost(speech.length)
        val end = (start + text.length).coerceAtMost(speech.length)
        // Example: speech "Hi.\nBye." with the cursor at 3 and block text "Bye." gives found 4,
        // range 4 until 8, and the cursor moves to 8.
        cursor = end
        start until end
    }
    // Sentences come from the same speech text, so sentence ranges and block ranges share one
    // offset space.
    return MarkdownRenderModel(document, SentenceParser.parse(speech), blockRanges)
}

/**
 * The height span, as fractions of the text height, of the part of [range] (document offsets)
 * inside a text starting at [speechStart]; null when they do not overlap.
 */
fun measuredSentenceSpan(
    range: IntRange,
    speechStart: Int,
    textLength: Int,
    lineForOffset: (Int) -> Int,
    startFraction: (Int) -> Float,
    endFraction: (Int) -> Float,
): ClosedFloatingPointRange<Float>? {
    val local = localHighlightRange(range, speechStart, textLength) ?: return null
    // The span covers whole lines, from the start of the line holding the first overlapping
    // character to the end of the line holding the last one.
    return startFraction(lineForOffset(local.first))..endFraction(lineForOffset(local.last))
}

/**
 * Markdown reader: the document's blocks in a lazy list with sentence, word and search highlights,
 * double-tap to jump to a sentence, selection bookmarks, auto-follow of the spoken sentence, jump
 * requests and the chapter list (headings) reported through [onChapters].
 */
@Composable
fun MarkdownDocumentView(
    source: String,
    fontSize: Float,
    lineSpacing: Float,
    currentSentenceIndex: Int,
    sentences: List<TextRange>,
    currentWordRange: IntRange?,
    isPlaying: Boolean,
    currentMediaId: String?,
    searchTarget: ReaderSearchTarget?,
    onSentenceJump: (Int) -> Unit,
    onSingleTap: () -> Unit,
    onBookmark: (ReaderSelectionBookmark) -> Unit,
    followOwnership: ReaderFollowOwnership,
    onFollowOwnershipChange: (ReaderFollowOwnership) -> Unit,
    jumpRequest: MarkdownJumpRequest?,
    followAnchor: ReaderFollowAnchor,
    justifyText: Boolean,
    fontFamily: FontFamily,
    footnotes: FootnoteHandling,
    onChapters: (List<MarkdownTocEntry>) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Parsing and sentence splitting run again only when the source or the footnote handling
    // changes.
    val model = remember(source, footnotes) { buildMarkdownRenderModel(source, footnotes) }
    val speech = model.document.speechText
    val sentenceRanges = model.sentenceRanges
    // The spoken sentence is placed on the rendered speech text, then the word inside it.
    val spoken = sentences.getOrNull(currentSentenceIndex)
    val activeSentenceRange = remember(speech, spoken) { alignSentenceToDisplay(speech, spoken) }
    val activeWordRange = remember(activeSentenceRange, spoken, currentWordRange) {
        // The spoken range is moved onto the displayed position, with its exclusive end set to
        // last + 1, so the word range is worked out in display offsets.
        val aligned = activeSentenceRange?.let { spoken?.copy(start = it.first, end = it.last + 1) }
        spokenWordGlobalRange(aligned, currentWordRange)
    }
    // Finds the block that contains the offset; an offset in a gap between blocks goes to the last
    // block starting at or before it. Example: ranges 0 until 4 and 5 until 9 with offset 4 give
    // block 0. The result is -1 only when the offset comes before every block.
    fun blockOf(offset: Int): Int = model.blockRanges.indexOfFirst { offset in it }
        .takeIf { it >= 0 } ?: model.blockRanges.indexOfLast { it.first <= offset }

    val chapters = remember(model) {
        model.document.blocks.mapIndexedNotNull { index, block ->
            if (block !is MarkdownBlock.Heading) return@mapIndexedNotNull null
            val start = model.blockRanges[index].first
            // The chapter points to the first sentence ending after the heading's start; when no
            // sentence does, coerceAtLeast turns -1 into sentence 0.
            val sentence = sentenceRanges.indexOfFirst { start < it.end }.coerceAtLeast(0)
            MarkdownTocEntry(plainText(block.content), block.level, sentence)
        }
    }
    val reportChapters by rememberUpdatedState(onChapters)
    // The effect reruns when the chapters or the callback change, and the updated state makes the
    // latest callback do the reporting.
    LaunchedEffect(chapters, onChapters) { reportChapters(chapters) }

    // A new media item gets a fresh list state, so the scroll position is not carried over.
    val listState = key(currentMediaId) { rememberLazyListState() }
    // Null when no sentence is active or its start falls before every block.
    val followTargetKey = activeSentenceRange?.let { range ->
        blockOf(range.first).takeIf { it >= 0 }?.let { MarkdownFollowTargetKey(it, range) }
    }
    // Passed down so layout callbacks read the current target rather than the one captured at
    // composition.
    val currentFollowTargetKey = rememberUpdatedState(followTargetKey)
    // The measured span is dropped whenever the model is rebuilt, because its block indices would
    // no longer match.
    val measuredFollowTarget = remember(model) { mutableStateOf<MeasuredMarkdownFollowTarget?>(null) }
    // Raising this counter recreates the selection container below, which drops the current
    // selection; it starts at zero again for a new source.
    var selectionGeneration by remember(source) { mutableIntStateOf(0) }

    // Auto-follow: bring the spoken sentence into view while playback owns the reader.
    LaunchedEffect(followTargetKey, measuredFollowTarget.value, isPlaying, followOwnership) {
        val target = followTargetKey ?: return@LaunchedEffect
        // Nothing scrolls unless audio is playing and the follow ownership allows automatic moves.
        if (!isPlaying || !followOwnership.mayAutoFollow()) return@LaunchedEffect
        val info = listState.layoutInfo
        val item = info.visibleItemsInfo.firstOrNull { it.index == target.blockIndex }
        // When the target block is not on screen, the list only scrolls to that block and the
        // effect returns without any fine positioning.
        if (item == null) {
            listState.animateScrollToItem(target.blockIndex)
            return@LaunchedEffect
        }
        // The measured sentence span is used only if it was taken for this same target; otherwise
        // the whole block (0 to 1) counts as the target.
        val span = measuredFollowTarget.value?.takeIf { it.key == target }?.span ?: 0f..1f
        val top = item.offset + span.start * item.size
        // Example: an item at offset 200 with size 400 and a span of 0.25 to 0.5 gives top 300 and
        // bottom 400 in viewport pixels.
        val bottom = item.offset + span.endInclusive * item.size
        val viewport = (info.viewportEndOffset - info.viewportStartOffset).toFloat()
        if (followNeedsMove(top, bottom, 0f, viewport, followAnchor)) {
            val wanted = followTargetScroll(top, bottom, viewport, followAnchor, Int.MAX_VALUE, 0f).toFloat()
            // followTargetScroll clamps at 0, so a target above the viewport scrolls by its top.
            listState.animateScrollBy(if (top < 0f) top else wanted)
        }
    }
    // Keyed on the request id, so recomposition does not repeat a jump, while a new request for
    // the same sentence does run.
    LaunchedEffect(jumpRequest?.id) {
        val request = jumpRequest ?: return@LaunchedEffect
        // A sentence index outside the sentence list ends the effect without scrolling.
        val start = sentenceRanges.getOrNull(request.sentenceIndex)?.start ?: return@LaunchedEffect
        blockOf(start).takeIf { it >= 0 }?.let { listState.animateScrollToItem(it) }
    }
    LaunchedEffect(searchTarget?.requestId) {
        val target = searchTarget ?: return@LaunchedEffect
        val block = blockOf(target.range.first)
        if (block >= 0) {
            // A search scroll counts as user interaction and updates follow ownership before
            // moving, and only when the match lies in a block.
            onFollowOwnershipChange(followOwnership.onUserInteraction())
            listState.animateScrollToItem(block)
        }
    }

    androidx.compose.foundation.layout.Box(modifier) {
        // Changing selectionGeneration rebuilds this subtree, which is how clearSelection removes
        // a selection.
        key(selectionGeneration) {
            ReaderSelectionContainer(speech, sentenceRanges, onBookmark) {
                MarkdownDocumentContent(
                    source = source,
                    document = model.document,
                    blockRanges = model.blockRanges,
                    sentenceRanges = sentenceRanges,
                    searchTarget = searchTarget,
                    listState = listState,
                    fontSize = fontSize,
                    fontFamily = fontFamily,
                    lineSpacing = lineSpacing,
                    justifyText = justifyText,
                    activeSentenceRange = activeSentenceRange,
                    activeWordRange = activeWordRange,
                    followOwnership = followOwnership,
                    onFollowOwnershipChange = onFollowOwnershipChange,
                    handleSentenceDoubleTap = { index -> (index as? Int)?.let(onSentenceJump) },
                    clearSelection = { selectionGeneration++ },
                    onSingleTap = onSingleTap,
                    followTargetKey = followTargetKey,
                    currentFollowTargetKeyState = currentFollowTargetKey,
                    measuredFollowTargetState = measuredFollowTarget,
                )
            }
        }
    }
}

/**
 * One tappable text of a block. [blockStart] is where [text] begins in the document's speech text;
 * the highlight ranges and [sentenceRanges] are in document offsets. A double tap reports the index
 * of the sentence under the finger.
 */
@Composable
internal fun MarkdownTapText(
    text: AnnotatedString,
    sentenceRanges: List<TextRange>,
    blockStart: Int,
    selectedRange: IntRange?,
    activeSentenceRange: IntRange?,
    activeWordRange: IntRange?,
    onSentenceDoubleTap: (Int) -> Unit,
    onClearSelection: () -> Unit,
    onSingleTap: () -> Unit,
    style: TextStyle,
    onMeasuredFollowTarget: ((ClosedFloatingPointRange<Float>) -> Unit)? = null,
) {
    val colors = rememberReaderHighlightColors()
    val searchColor = MaterialTheme.colorScheme.secondaryContainer
    val length = text.length
    // Each range is turned into offsets local to this block's text, or null when it does not
    // overlap the block.
    val sentence = localHighlightRange(activeSentenceRange, blockStart, length)
    val word = localHighlightRange(activeWordRange, blockStart, length)
    val match = localHighlightRange(selectedRange, blockStart, length)
    val styled = remember(text, sentence, word, match, colors, searchColor) {
        buildAnnotatedString {
            append(text)
            // IntRange ends are inclusive, while addStyle takes an exclusive end, hence last + 1.
            sentence?.let { addStyle(SpanStyle(background = colors.sentence), it.first, it.last + 1) }
            word?.let { addStyle(SpanStyle(background = colors.word), it.first, it.last + 1) }
            match?.let { addStyle(SpanStyle(background = searchColor), it.first, it.last + 1) }
        }
    }
    // The latest layout is kept so that taps and selection bookmarks can map screen positions to
    // text offsets.
    var layout by remember { mutableStateOf<TextLayoutResult?>(null) }
    BasicText(
        text = styled,
        style = style,
        onTextLayout = { result ->
            layout = result
            if (onMeasuredFollowTarget != null && activeSentenceRange != null) {
                // The spoken sentence is measured only when a callback is given and a sentence is
                // active.
                measureSpokenSentence(activeSentenceRange, blockStart, text, onMeasuredFollowTarget, result)
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .selectionBookmarkLayout(blockStart) { layout }
            .readerTapGestures(
                text,
                onDoubleTap = { position ->
                    val measured = layout ?: return@readerTapGestures
                    val offset = blockStart + measured.getOffsetForPosition(position)
                    val tapped = sentenceRanges.indexOfFirst { offset >= it.start && offset < it.end }
                    if (tapped >= 0) onSentenceDoubleTap(tapped)
                },
                onClearSelection = onClearSelection,
                onSingleTap = {
                    onSingleTap()
                    true
                },
            ),
    )
}

/** Inline Markdown (bold, italics, code, links) shown through [MarkdownTapText]. */
@Composable
internal fun MarkdownInlineText(
    content: List<InlineSpan>,
    sentenceRanges: List<TextRange>,
    blockStart: Int,
    selectedRange: IntRange?,
    activeSentenceRange: IntRange?,
    activeWordRange: IntRange?,
    onMeasuredFollowTarget: ((ClosedFloatingPointRange<Float>) -> Unit)? = null,
    onSentenceDoubleTap: (Int) -> Unit,
    onClearSelection: () -> Unit,
    onSingleTap: () -> Unit,
    style: TextStyle,
) {
    val linkColor = MaterialTheme.colorScheme.primary
    // Built from the visible spans, so the text is the same as the block's speech text.
    val text = remember(content, linkColor) {
        buildAnnotatedString {
            visibleTextSpans(content).forEach { span ->
                val start = length
                append(span.text)
                // Spans with no styling get no SpanStyle.
                inlineSpanStyle(span, linkColor)?.let { addStyle(it, start, length) }
            }
        }
    }
    MarkdownTapText(
        text = text,
        sentenceRanges = sentenceRanges,
        blockStart = blockStart,
        selectedRange = selectedRange,
        activeSentenceRange = activeSentenceRange,
        activeWordRange = activeWordRange,
        onSentenceDoubleTap = onSentenceDoubleTap,
        onClearSelection = onClearSelection,
        onSingleTap = onSingleTap,
        style = style,
        onMeasuredFollowTarget = onMeasuredFollowTarget,
    )
}

private fun inlineSpanStyle(span: InlineSpan, linkColor: androidx.compose.ui.graphics.Color): SpanStyle? {
    // STRONG_EMPHASIS sets both bold and italic.
    val bold = span.hasStyle(InlineStyle.STRONG) || span.hasStyle(InlineStyle.STRONG_EMPHASIS)
    val italic = span.hasStyle(InlineStyle.EMPHASIS) || span.hasStyle(InlineStyle.STRONG_EMPHASIS)
    val code = span.hasStyle(InlineStyle.CODE)
    val link = span.hasStyle(InlineStyle.LINK)
    // Plain spans return null, so the caller adds no style.
    if (!bold && !italic && !code && !link) return null
    // Styles combine, so a code link is monospace, colored and underlined; Color.Unspecified
    // leaves the color that the span would otherwise have.
    return SpanStyle(
        fontWeight = if (bold) FontWeight.Bold else null,
        fontStyle = if (italic) FontStyle.Italic else null,
        fontFamily = if (code) FontFamily.Monospace else null,
        color = if (link) linkColor else androidx.compose.ui.graphics.Color.Unspecified,
        textDecoration = if (link) TextDecoration.Underline else null,
    )
}

/**
 * A table as rows of cells. Each cell is placed on its text inside the row's spoken line, so the
 * highlights and double taps use the same offsets as the speech.
 */
@Composable
internal fun MarkdownTableBlock(
    block: MarkdownBlock.Table,
    blockStart: Int,
    sentenceRanges: List<TextRange>,
    selectedRange: IntRange?,
    activeSentenceRange: IntRange?,
    activeWordRange: IntRange?,
    onSentenceDoubleTap: (Int) -> Unit,
    onClearSelection: () -> Unit,
    onSingleTap: () -> Unit,
    style: TextStyle,
) {
    // Cell starts depend only on the table, so they are worked out once per block.
    val cellStarts = remember(block) { markdownTableCellStarts(block) }
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        block.rows.forEachIndexed { rowIndex, row ->
            val rowStyle = if (rowIndex == 0) style.copy(fontWeight = FontWeight.SemiBold) else style
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEachIndexed { cellIndex, cell ->
                    Column(modifier = Modifier.weight(1f).padding(vertical = 2.dp)) {
                        MarkdownInlineText(
                            content = cell,
                            sentenceRanges = sentenceRanges,
                            blockStart = blockStart + cellStarts[rowIndex][cellIndex],
                            selectedRange = selectedRange,
                            activeSentenceRange = activeSentenceRange,
                            activeWordRange = activeWordRange,
                            onSentenceDoubleTap = onSentenceDoubleTap,
                            onClearSelection = onClearSelection,
                            onSingleTap = onSingleTap,
                            style = rowStyle,
                        )
                    }
                }
            }
        }
    }
}

/** Offset of each cell's text inside the table's speech (rows joined by single newlines). */
private fun markdownTableCellStarts(block: MarkdownBlock.Table): List<List<Int>> {
    // Starts are measured from the start of the table's speech, with rowStart counting the earlier
    // rows.
    val speeches = markdownTableRowSpeeches(block)
    var rowStart = 0
    return block.rows.mapIndexed { rowIndex, row ->
        val speech = speeches.getOrElse(rowIndex) { "" }
        var cursor = 0
        val starts = row.map { cell ->
            val text = plainText(cell).trim()
            val found = if (text.isEmpty()) -1 else speech.indexOf(text, cursor)
            // A found cell moves the cursor past its text; an empty or missing cell leaves the
            // cursor where it is.
            if (found >= 0) cursor = found + text.length
            // Example: row speech "Name Age" with cells "Name" and "Age" gives starts 0 and 5,
            // with the cursor ending at 8.
            rowStart + (if (found >= 0) found else cursor)
        }
        // The extra one accounts for the newline between rows, so after "Name Age" the next row
        // starts at 9.
        rowStart += speech.length + 1
        starts
    }
}
