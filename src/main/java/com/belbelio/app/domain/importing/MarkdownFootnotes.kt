/*
 * Strips footnote definitions out of Markdown and rewrites the reference markers according to
 * FootnoteHandling, leaving code untouched. scanMarkdownFootnotes walks the lines once, tagging
 * each as code or text and pulling every definition into a Footnote. projectMarkdownFootnotes then
 * joins the regions back with newlines and rewrites only the non-code ones. Inside those regions,
 * inline code spans are masked with private-use tokens before markers are replaced, and restored
 * afterwards. markdownPlaybackDocument wraps this with normalization, parsing and
 * MarkdownDocumentCache.
 */
package com.belbelio.app.domain.importing

private const val MARKDOWN_MARKER = "[^"
/**
 * Private-use characters that delimit the numbered tokens standing in for inline code spans.
 */
private const val MASK_OPEN = '\ue002'
private const val MASK_CLOSE = '\ue003'
private const val MAX_CONTINUATION_LINES = 4

private val FENCE_OPENING = Regex("^(`{3,}|~{3,}).*$")
private val DEFINITION_LINE =
    Regex("^[ \\t]*(?:[\u2022\u2023\u25e6\u25aa\u00b7*+-][ \\t]+)?\\[\\^([^\\]\\s]+)]:[ \\t]*(.*)$")
private val MARKER_WITH_LEADING_SPACE = Regex("[ \\t]*\\[\\^([^\\]\\s]+)]")
private val MARKDOWN_SENTENCE_END = Regex("([.!?]['\"\u201d\u2019)\\]]*)\\s+")
private val NOTE_URL = Regex("https?://\\S+")
/**
 * Matches a run of backticks and the shortest text up to the same run, across newlines.
 */
private val INLINE_CODE = Regex("(`+)(?:(?!\\1).)*?\\1", RegexOption.DOT_MATCHES_ALL)
private val MASK_TOKEN = Regex("\ue002(\\d+)\ue003")
private val BLOCK_OPENING =
    Regex("^(?:#{1,6}\\s|>|```|~~~|[-+*\u2022]\\s|\\d+[.)]\\s|-{3,}\\s*$|\\*{3,}\\s*$|_{3,}\\s*$)")

/**
 * Returns [readerSource] normalized for Markdown with the footnote handling already applied
 * (definitions removed; references converted per [FootnoteHandling]). Results are cached per
 * source and handling.
 */
fun markdownPlaybackDocument(
    readerSource: String,
    handling: FootnoteHandling,
): MarkdownDocument =
    MarkdownDocumentCache.get(readerSource, handling) {
        // Normalization runs before projection, so the scan sees normalized lines.
        val normalized = PlainTextNormalizer.normalizeForMarkdown(readerSource)
        MarkdownDocument.parse(projectMarkdownFootnotes(normalized, handling))
    }

/**
 * Projection of normalized Markdown: definition lines removed and references rewritten per
 * [handling], while code regions are kept verbatim. Sources without a `[^` marker are returned
 * unchanged.
 */
fun projectMarkdownFootnotes(
    source: String,
    handling: FootnoteHandling,
): String {
    // Both definitions and references need "[^", so a source without it is returned as is.
    if (MARKDOWN_MARKER !in source) return source
    val scan = scanMarkdownFootnotes(source)
    // The scan left definition lines out of every region, so this join yields the source minus
    // those lines.
    return scan.regions.joinToString("\n") { region ->
        if (region.isCode) region.text else rewriteMarkdownMarkers(region.text, scan.notes, handling)
    }
}

/**
 * Splits [source] into code / non-code lines (fenced blocks and indented code after a blank line
 * count as code) and collects `[^label]: text` definitions, including up to
 * [MAX_CONTINUATION_LINES] indented continuation lines each.
 */
private fun scanMarkdownFootnotes(source: String): MarkdownFootnoteScan {
    val lines = source.lines()
    val tagged = ArrayList<Pair<String, Boolean>>()
    val notes = ArrayList<Footnote>()
    // Holds the opening backtick or tilde run while inside a fenced block; null outside one.
    var fence: String? = null
    var index = 0
    while (index < lines.size) {
        val line = lines[index]
        val trimmed = line.trimStart()
        if (fence != null) {
            tagged.add(line to true)
            // A closing line must consist only of the opener's character, at least as many of
            // them; "````" closes "```", but "~~~" does not.
            if (closesFence(trimmed, fence)) fence = null
        } else {
            val opening = FENCE_OPENING.matchEntire(trimmed)
            if (opening != null) {
                fence = opening.groupValues[1]
                tagged.add(line to true)
            } else {
                // Indented lines count as code only at the start or after a blank tagged line. The
                // run then absorbs the following indented and blank lines, and the continue skips
                // the shared increment.
                if (isIndentedCode(line) && tagged.lastOrNull()?.first.isNullOrBlank()) {
                    while (index < lines.size && (isIndentedCode(lines[index]) || lines[index].isBlank())) {
                        tagged.add(lines[index] to true)
                        index++
                    }
                    continue
                }
                // Matched on the untrimmed line, so leading whitespace and one bullet such as "- "
                // or "• " may precede the label.
                val definition = DEFINITION_LINE.matchEntire(line)
                if (definition != null) {
                    val body = StringBuilder(definition.groupValues[2].trim())
                    index++
                    var continuation = 0
                    // Continuation lines must be non-blank, indented by two spaces or a tab, and
                    // not a new definition; at most four are joined. For example, "[^a]: First"
                    // followed by "  second" gives "First second".
                    while (index < lines.size && continuation < MAX_CONTINUATION_LINES) {
                        val next = lines[index]
                        if (next.isBlank() || !isIndented(next) || DEFINITION_LINE.matchEntire(next) != null) break
                        body.append(' ')
                        body.append(next.trim())
                        index++
                        continuation++
                    }
                    val text = body.toString().trim()
                    // The note's URL is the first http or https link in the joined text, up to the
                    // next whitespace.
                    notes.add(Footnote(definition.groupValues[1].trim(), text, NOTE_URL.find(text)?.value))
                    // index already points past the definition and its continuations.
                    continue
                }
                tagged.add(line to false)
            }
        }
        index++
    }
    val regions = ArrayList<MarkdownRegion>()
    // Adjacent lines with the same code flag are merged into one region.
    for ((text, isCode) in tagged) {
        val last = regions.lastOrNull()
        if (last != null && last.isCode == isCode) {
            regions[regions.lastIndex] = last.copy(text = last.text + "\n" + text)
            continue
        }
        regions.add(MarkdownRegion(text, isCode))
    }
    return MarkdownFootnoteScan(regions, notes)
}

private fun closesFence(trimmed: String, marker: String): Boolean {
    val candidate = trimmed.trim()
    return candidate.length >= marker.length && candidate.all { it == marker.first() }
}

private fun isIndented(line: String): Boolean =
    line.startsWith("  ") || line.startsWith("\t")

private fun isIndentedCode(line: String): Boolean =
    line.startsWith("    ") || line.startsWith("\t")

/** Rewrites reference markers OUTSIDE inline code; inline code spans are preserved verbatim. */
private fun rewriteMarkdownMarkers(
    source: String,
    notes: List<Footnote>,
    handling: FootnoteHandling,
): String =
    withInlineCodeMasked(source) { text -> rewriteMarkersOutsideCode(text, notes, handling) }

/**
 * Replaces every inline code span with a private-use token, applies [rewrite] and restores the
 * spans. Sources that already contain the token characters are rewritten without masking.
 */
private fun withInlineCodeMasked(source: String, rewrite: (String) -> String): String {
    if ('`' !in source) return rewrite(source)
    // If the text already holds token characters, masked spans could not be told apart, so it is
    // rewritten unmasked.
    if (MASK_OPEN !in source && MASK_CLOSE !in source) {
        val spans = ArrayList<String>()
        val masked = INLINE_CODE.replace(source) { match ->
            spans.add(match.value)
            "$MASK_OPEN${spans.lastIndex}$MASK_CLOSE"
        }
        // Tokens are swapped back for their spans; an index with no span becomes an empty string.
        return MASK_TOKEN.replace(rewrite(masked)) { match ->
            spans.getOrNull(match.groupValues[1].toIntOrNull() ?: -1) ?: ""
        }
    }
    return rewrite(source)
}

private fun rewriteMarkersOutsideCode(
    source: String,
    notes: List<Footnote>,
    handling: FootnoteHandling,
): String {
    val byLabel = notes.associateBy { it.label }
    return when (handling) {
        // Removes each marker with the spaces before it, so "word [^1]." becomes "word.".
        FootnoteHandling.SKIP -> MARKER_WITH_LEADING_SPACE.replace(source, "")
        // With note text "See here.", "word [^1]." becomes "word (Footnote: See here)."; markers
        // with unknown labels are dropped.
        FootnoteHandling.AT_MARKER ->
            MARKER_WITH_LEADING_SPACE.replace(source) { match ->
                byLabel[match.groupValues[1]]
                    ?.let { " (Footnote: " + it.text.trim().trimEnd('.') + ")" }
                    ?: ""
            }
        FootnoteHandling.AFTER_SENTENCE -> afterSentenceInMarkdown(source, byLabel)
    }
}

/**
 * Removes each marker and appends its note as `" Footnote: text."` after the end of the sentence
 * that contains it; a following Markdown block or the end of the source also flushes pending notes.
 */
private fun afterSentenceInMarkdown(
    source: String,
    byLabel: Map<String, Footnote>,
): String {
    val lines = source.lines()
    val out = StringBuilder(source.length + 64)
    val pending = ArrayList<Footnote>()

    fun flush() {
        for (note in pending) {
            out.append(" Footnote: " + note.text.trim().trimEnd('.') + ".")
        }
        pending.clear()
    }

    // Within each line, whichever comes first, the next marker or the next sentence end, is
    // consumed.
    lines.forEachIndexed { index, line ->
        if (index > 0) out.append('\n')
        var cursor = 0
        while (cursor < line.length) {
            val marker = MARKER_WITH_LEADING_SPACE.find(line, startIndex = cursor)
            val next = MARKDOWN_SENTENCE_END.find(line, startIndex = cursor)
            // Text before the marker is kept; the note is queued only if its label is known.
            if (marker != null && (next == null || marker.range.first < next.range.first)) {
                out.append(line, cursor, marker.range.first)
                byLabel[marker.groupValues[1]]?.let(pending::add)
                cursor = marker.range.last + 1
                continue
            }
            if (next != null) {
                // end falls after the punctuation and closing quotes or brackets, before the
                // whitespace. "A cat[^1] sat. Next" becomes "A cat sat. Footnote: Text. Next".
                val end = next.range.first + next.groupValues[1].length
                out.append(line, cursor, end)
                flush()
                out.append(line, end, next.range.last + 1)
                cursor = next.range.last + 1
                continue
            }
            out.append(line, cursor, line.length)
            break
        }
        // Block boundary ends the flush span.
        if (pending.isNotEmpty() && endsMarkdownBlock(line, lines.getOrNull(index + 1))) {
            flush()
        }
    }
    flush()
    return out.toString()
}

@Suppress("UNUSED_PARAMETER")
private fun endsMarkdownBlock(line: String, next: String?): Boolean =
    next == null || next.isBlank() || opensMarkdownBlock(next)

private fun opensMarkdownBlock(line: String): Boolean {
    val trimmed = line.trimStart()
    // Uses trimStart, so indented headings, quotes, fences, list items and rules also count; a
    // leading "|" marks a table row.
    return BLOCK_OPENING.containsMatchIn(trimmed) || trimmed.startsWith("|")
}
