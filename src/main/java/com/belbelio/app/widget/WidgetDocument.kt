/*
 * Builds the widget's document from the current text-to-speech playback and cuts it into list
 * rows. widgetReaderSource checks that a TTS item with text and sentences is current, then gets a
 * cached document keyed by widgetDocumentIdentity. widgetDocument prefers the Markdown render
 * model and otherwise falls back to the spoken text split at blank lines. widgetRows cuts each
 * block at sentence starts into rows of about the chunk size, and widgetReaderOf pairs those rows
 * with the displayed active sentence and the row holding it. All ranges are indexes into the
 * document text, and the row search expects rows in text order.
 */
package com.belbelio.app.widget

import android.content.Context
import com.belbelio.app.domain.importing.FootnoteHandling
import com.belbelio.app.domain.importing.ImportedContentKind
import com.belbelio.app.domain.importing.InlineSpan
import com.belbelio.app.domain.importing.InlineStyle
import com.belbelio.app.domain.importing.MarkdownBlock
import com.belbelio.app.domain.importing.markdownListItemLines
import com.belbelio.app.domain.importing.markdownListItemStarts
import com.belbelio.app.domain.importing.markdownTableRowSpeeches
import com.belbelio.app.domain.importing.plainText
import com.belbelio.app.domain.importing.visibleTextSpans
import com.belbelio.app.playback.PlaybackItem
import com.belbelio.app.playback.PlaybackKind
import com.belbelio.app.playback.PlaybackStateBus
import com.belbelio.app.tts.data.prefs.UserPreferences
import com.belbelio.app.tts.domain.model.TTSState
import com.belbelio.app.tts.domain.model.TextRange
import com.belbelio.app.tts.ui.alignSentenceToDisplay
import com.belbelio.app.tts.ui.buildMarkdownRenderModel
import com.belbelio.app.tts.ui.shouldRenderMarkdown

// The widget's document: its text, sentence ranges, blocks and an identity string.
internal data class WidgetDocument(val text: String, val sentences: List<TextRange>, val blocks: List<WidgetBlock>, val identity: String)

/**
 * Bounds for the row chunk size. widgetRows clamps any requested size into 80..4000, so 20 becomes
 * 80 and 10000 becomes 4000.
 */
private const val MAX_CHUNK_CHARS = 4000
private const val MIN_CHUNK_CHARS = 80
const val WIDGET_CHUNK_CHARS = 650
/**
 * Default cap on the rows built for one document; widgetRows stops adding rows once the cap is
 * reached.
 */
const val WIDGET_MAX_ROWS = 20000

/** Index of the row holding [sentence]'s start, else of a neighbouring row it overlaps; -1 if none. */
internal fun activeWidgetRow(rows: List<WidgetRow>, sentence: IntRange?): Int {
    // With no sentence there is no active row.
    if (sentence == null) return -1
    var lo = 0
    var hi = rows.lastIndex
    val key = sentence.first
    while (lo <= hi) {
        // Binary search on the sentence's start over rows whose ranges ascend. The unsigned shift
        // halves the sum without going negative.
        val mid = (lo + hi) ushr 1
        val range = rows[mid].range
        when {
            key < range.first -> hi = mid - 1
            key > range.last -> lo = mid + 1
            else -> return mid
        }
    }

    // No row contains the start: look for an overlap next to the insertion point.
    val before = (lo - 1).coerceAtLeast(0)
    val after = lo.coerceAtMost(rows.lastIndex)
    // When the search fails, lo is the insertion point for the start, so only rows lo-1 and lo can
    // overlap the sentence. With rows 0..9 and 20..29 and a sentence 12..22, lo ends at 1; row 0
    // misses and row 1 overlaps, giving 1. With no rows the loop range is 0..-1 and the result is
    // -1.
    for (candidate in before..after) {
        val row = rows.getOrNull(candidate) ?: continue
        row.range?.let { range ->
            if (key <= range.last && sentence.last >= range.first) return candidate
        }
    }
    return -1
}

/** Splits [block] at sentence starts into pieces of about [chunkChars] characters. */
private fun chunkRanges(
    block: IntRange,
    sentences: List<TextRange>,
    chunkChars: Int,
    startSentence: Int,
): List<IntRange> {
    // A block that already fits becomes a single chunk, whatever sentences it holds.
    if (block.last - block.first + 1 <= chunkChars) return listOf(block)

    val breaks = ArrayList<Int>()
    var cursor = startSentence.coerceAtLeast(0)
    // Collects sentence starts strictly inside the block. The scan begins at startSentence and
    // stops at the first sentence that starts after the block, so sentences must be ordered by
    // start.
    while (cursor <= sentences.lastIndex) {
        val sentence = sentences[cursor]
        if (sentence.start > block.last) break
        if (sentence.start > block.first) breaks.add(sentence.start)
        cursor++
    }
    if (breaks.isEmpty()) return listOf(block)

    val ranges = ArrayList<IntRange>()
    var currentStart = block.first
    // Greedy split: a chunk is closed just before a sentence whose inclusion would push it past
    // chunkChars. With block 0..999, limit 650 and breaks 300, 600, 900, the span 0..600 fits but
    // 0..900 does not, so 0..599 is cut and 600..999 fits. A single sentence longer than the limit
    // stays whole.
    for (index in breaks.indices) {
        val breakStart = breaks[index]
        val afterBreak = breaks.getOrNull(index + 1) ?: (block.last + 1)
        // Skips a break at or before the current start, such as a repeated start.
        if (breakStart <= currentStart) continue
        if (afterBreak - currentStart > chunkChars) {
            ranges.add(currentStart until breakStart)
            currentStart = breakStart
        }
    }
    // Whatever remains always becomes the last chunk.
    ranges.add(currentStart..block.last)
    return ranges
}

private fun inlineRuns(
    content: List<InlineSpan>,
    blockStart: Int,
): List<WidgetInlineRun> {
    val runs = ArrayList<WidgetInlineRun>()
    var cursor = blockStart
    // Visible spans are laid end to end from blockStart, so run positions hold only if the spans'
    // text matches the block text in order. Unstyled spans move the cursor but add no run.
    visibleTextSpans(content).forEach { span ->
        val end = cursor + span.text.length
        // Strong emphasis counts as both bold and italic.
        val bold = span.hasStyle(InlineStyle.STRONG) || span.hasStyle(InlineStyle.STRONG_EMPHASIS)
        val italic = span.hasStyle(InlineStyle.EMPHASIS) || span.hasStyle(InlineStyle.STRONG_EMPHASIS)
        val code = span.hasStyle(InlineStyle.CODE)
        val link = span.hasStyle(InlineStyle.LINK)
        if (bold || italic || code || link) {
            runs.add(WidgetInlineRun(cursor until end, bold, italic, code, link))
        }
        cursor = end
    }
    return runs
}

private fun markdownWidgetBlocks(
    blocks: List<MarkdownBlock>,
    ranges: List<IntRange>,
): List<WidgetBlock> {
    val out = ArrayList<WidgetBlock>()
    // Blocks and ranges are paired by index, and a block without a range or with an empty range is
    // dropped.
    blocks.forEachIndexed { index, block ->
        val sourceRange = ranges.getOrNull(index) ?: return@forEachIndexed
        if (sourceRange.isEmpty()) return@forEachIndexed
        val start = sourceRange.first
        when (block) {
            is MarkdownBlock.Heading -> out.add(
                WidgetBlock(sourceRange, WidgetBlockStyle.HEADING, headingLevel = block.level,
                    inline = inlineRuns(block.content, start))
            )
            is MarkdownBlock.Paragraph -> out.add(
                WidgetBlock(sourceRange, inline = inlineRuns(block.content, start))
            )
            is MarkdownBlock.Quote -> out.add(
                WidgetBlock(sourceRange, WidgetBlockStyle.QUOTE,
                    inline = inlineRuns(block.content, start))
            )
            is MarkdownBlock.CodeBlock -> out.add(
                WidgetBlock(sourceRange, WidgetBlockStyle.CODE)
            )
            is MarkdownBlock.ListBlock -> {
                val lines = markdownListItemLines(block)
                val starts = markdownListItemStarts(lines)
                // Each non-empty list item becomes its own block at its offset within the list's
                // range. An item that reaches past that range is skipped.
                lines.forEachIndexed { itemIndex, speech ->
                    if (speech.isEmpty()) return@forEachIndexed
                    val itemStart = start + starts[itemIndex]
                    val itemEnd = itemStart + speech.length - 1
                    if (itemEnd > sourceRange.last) return@forEachIndexed
                    val content = block.items.getOrNull(itemIndex).orEmpty()
                    val plainLength = plainText(content).length
                    // The spoken line may carry a marker prefix before the item's own text.
                    val partStart = (speech.length - plainLength).coerceIn(0, speech.length)
                    // Inline runs start after the marker prefix. A spoken line "1. Hello" of 8
                    // characters with plain text "Hello" of 5 gives partStart 3.
                    out.add(
                        WidgetBlock(
                            range = itemStart..itemEnd,
                            style = WidgetBlockStyle.LIST_ITEM,
                            indent = block.levelAt(itemIndex),
                            inline = inlineRuns(content, itemStart + partStart),
                        )
                    )
                }
            }
            is MarkdownBlock.Table -> {
                // Table rows sit back to back with one separator character between them. rowStart
                // advances even for skipped rows, so later rows keep their positions.
                var rowStart = start
                markdownTableRowSpeeches(block).forEach { speech ->
                    val rowEnd = rowStart + speech.length - 1
                    if (speech.isNotEmpty() && rowEnd <= sourceRange.last) {
                        out.add(WidgetBlock(rowStart..rowEnd, WidgetBlockStyle.TABLE_ROW))
                    }
                    rowStart += speech.length + 1
                }
            }
        }
    }
    return out
}

/**
 * A break is a newline, optional spaces or tabs, another newline, then any further whitespace, so
 * a run of blank lines counts as one break.
 */
private val PARAGRAPH_BREAK = Regex("\\n[ \\t]*\\n\\s*")

internal fun paragraphWidgetBlocks(text: String): List<WidgetBlock> {
    if (text.isBlank()) return emptyList()
    val areas = ArrayList<WidgetBlock>()
    var start = 0
    // Text between breaks, and after the last break, becomes a block. Trimming then drops any area
    // that is only whitespace.
    for (separator in PARAGRAPH_BREAK.findAll(text)) {
        if (separator.range.first > start) {
            areas.add(WidgetBlock(start..(separator.range.first - 1)))
        }
        start = separator.range.last + 1
    }
    if (start <= text.lastIndex) areas.add(WidgetBlock(start..text.lastIndex))
    return areas.mapNotNull { area -> trimmedTo(area, text) }
}

private fun trimmedRange(text: String, range: IntRange): IntRange? {
    // Clamps the range into the text before trimming. This needs non-empty text, and both callers
    // here return early on blank text.
    var start = range.first.coerceIn(0, text.length - 1)
    var end = range.last.coerceIn(start, text.length - 1)
    while (start <= end && text[start].isWhitespace()) start++
    while (end >= start && text[end].isWhitespace()) end--
    return if (start <= end) start..end else null
}

private fun trimmedTo(block: WidgetBlock, text: String): WidgetBlock? =
    trimmedRange(text, block.range)?.let { block.copy(range = it) }

internal fun widgetDocument(
    identity: String,
    item: PlaybackItem?,
    footnotes: FootnoteHandling,
    speechText: String,
    speechSentences: List<TextRange>,
): WidgetDocument {
    val source = item?.readerSource.orEmpty()
    // A readerKind that is not an ImportedContentKind name becomes null and takes the plain path.
    val kind = item?.readerKind
        ?.let { runCatching { ImportedContentKind.valueOf(it) }.getOrNull() }
    if (kind != null && shouldRenderMarkdown(kind, source)) {
        // Any failure while building the Markdown model, or a model with blank speech text, falls
        // through to the plain spoken text split into paragraphs.
        val model = runCatching { buildMarkdownRenderModel(source, footnotes) }.getOrNull()
        if (model != null && model.document.speechText.isNotBlank()) {
            return WidgetDocument(
                text = model.document.speechText,
                sentences = model.sentenceRanges,
                blocks = markdownWidgetBlocks(model.document.blocks, model.blockRanges),
                identity = identity,
            )
        }
    }
    return WidgetDocument(
        text = speechText,
        sentences = speechSentences,
        blocks = paragraphWidgetBlocks(speechText),
        identity = identity,
    )
}

/** Key that changes whenever the widget's document would be built differently. */
fun widgetDocumentIdentity(tts: TTSState, item: PlaybackItem?, footnotes: FootnoteHandling): String =
    StringBuilder()
        .append(tts.currentItemId).append('|')
        .append(item?.contentRevision.orEmpty()).append('|')
        .append(item?.readerKind.orEmpty()).append('|')
        .append(item?.readerSource?.length ?: 0).append('|')
        .append(tts.currentText.length).append('|')
        .append(tts.sentences.size).append('|')
        .append(footnotes.name)
        .toString()

internal fun widgetReader(context: Context, chunkChars: Int): WidgetReader? =
    widgetReaderSource(context)?.let { widgetReaderOf(it, chunkChars) }

internal fun widgetReaderOf(source: WidgetReaderSource, chunkChars: Int): WidgetReader {
    // Rows are cached per document and chunk size. The active sentence comes from the TTS index
    // aligned to the document text, and activeWidgetRow finds its row.
    val rows = WidgetDocumentCache.rows(source.document, chunkChars)
    val text = source.document.text
    val sentences = source.tts.sentences
    val active = alignSentenceToDisplay(text, sentences.getOrNull(source.tts.currentSentenceIndex))
    return WidgetReader(source.document, rows, active, activeWidgetRow(rows, active))
}

/** Current TTS playback with its widget document; null when there is nothing to show. */
internal fun widgetReaderSource(context: Context, build: Boolean = true): WidgetReaderSource? {
    val bus = PlaybackStateBus
    val tts = bus.tts.value
    // There is nothing to show without a current item, non-blank text and at least one sentence; a
    // current queue item that is not TTS also gives null.
    if (tts.currentItemId == null || tts.currentText.isBlank() || tts.sentences.isEmpty()) return null
    val item = bus.queue.value.currentItem
    if (item != null && item.kind != PlaybackKind.TTS) return null
    // If the footnote preference cannot be read, AFTER_SENTENCE is used.
    val footnotes = runCatching { UserPreferences(context).footnoteHandling }
        .getOrDefault(FootnoteHandling.AFTER_SENTENCE)
    val identity = widgetDocumentIdentity(tts, item, footnotes)
    // With build false only an already-cached document is used, and a cache miss returns null
    // instead of building one.
    val document = if (build) {
        WidgetDocumentCache.document(identity) {
            widgetDocument(identity, item, footnotes, tts.currentText, tts.sentences)
        }
    } else {
        WidgetDocumentCache.cached(identity) ?: return null
    }
    return WidgetReaderSource(tts, document)
}

/** Splits the document's blocks into trimmed rows, each tagged with its first sentence. */
internal fun widgetRows(document: WidgetDocument, maxRowChars: Int, maxRows: Int = WIDGET_MAX_ROWS): List<WidgetRow> {
    if (document.text.isBlank() || document.blocks.isEmpty()) return emptyList()
    val chunkChars = maxRowChars.coerceIn(MIN_CHUNK_CHARS, MAX_CHUNK_CHARS)
    val sentences = document.sentences
    val rows = ArrayList<WidgetRow>()
    var sentenceIndex = 0
    for (block in document.blocks) {
        // Skips sentences that end at or before the block start. This forward-only scan needs
        // blocks and sentences both in text order.
        while (sentenceIndex <= sentences.lastIndex && sentences[sentenceIndex].end <= block.range.first) {
            sentenceIndex++
        }
        val chunks = chunkRanges(block.range, sentences, chunkChars, sentenceIndex)
        var rowSentence = sentenceIndex
        chunks.forEachIndexed { index, chunk ->
            val range = trimmedRange(document.text, chunk) ?: return@forEachIndexed
            while (rowSentence <= sentences.lastIndex && sentences[rowSentence].end <= range.first) {
                rowSentence++
            }
            // The row's first sentence is the first one ending after the row's start, clamped into
            // the sentence list, or 0 when there are no sentences.
            val firstSentence = rowSentence.coerceIn(0, sentences.lastIndex.coerceAtLeast(0))
            // The flags come from chunk indexes and mark the block's first and last chunk.
            rows.add(WidgetRow(range, block, firstSentence, index == 0, index == chunks.lastIndex))
            // Stops once maxRows rows exist, leaving the rest of the document out.
            if (rows.size >= maxRows) return rows
        }
    }
    return rows
}
