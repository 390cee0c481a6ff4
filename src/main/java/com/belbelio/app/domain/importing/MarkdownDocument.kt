package com.belbelio.app.domain.importing

import java.util.Locale

data class MarkdownDocument(
    val source: String,
    val blocks: List<MarkdownBlock>,
    /** Plain speech text derived from [blocks]. */
    val speechText: String,
    /** Role-aware spans; empty when the role-aware text differs from the plain speech text. */
    val speechRuns: List<SpeechRun> = emptyList(),
) {
    companion object {
        /** Markdown is parsed only from a bounded prefix of the source. */
        const val MAX_SOURCE_CHARS = 1_000_000

        /** Indentation columns per list level, and the deepest list level reported. */
        private const val INDENT_COLUMNS = 2
        private const val MAX_LIST_DEPTH = 4

        fun parse(source: String): MarkdownDocument {
            // The stored source is this truncated prefix, not the full input.
            val applicable = source.take(MAX_SOURCE_CHARS)
            // CRLF and lone CR are both normalised so that line splitting is uniform.
            val lines = applicable.replace("\r\n", "\n").replace('\r', '\n').lines()
            val blocks = mutableListOf<MarkdownBlock>()
            var i = 0
            while (i < lines.size) {
                val line = lines[i]
                when {
                    // Thematic breaks are tested before the list branch, so "---" and "***" are
                    // dropped rather than read as list items.
                    line.isBlank() || thematicBreakPattern.find(line.trim()) != null -> i++

                    fenceOpening.find(line.trimStart()) != null -> {
                        val opening = fenceOpening.find(line.trimStart())!!
                        val fence = opening.groupValues[1]
                        val language = opening.groupValues[2].trim().takeIf { it.isNotBlank() }
                        val code = mutableListOf<String>()
                        i++
                        while (i < lines.size && !closesFence(lines[i], fence)) {
                            code.add(lines[i]); i++
                        }
                        // When no closing fence is found, the rest of the document becomes code.
                        if (i < lines.size) i++ // consume the closing fence if present
                        blocks.add(MarkdownBlock.CodeBlock(language, code.joinToString("\n")))
                    }

                    isIndentedCode(line) -> {
                        val code = mutableListOf<String>()
                        while (i < lines.size) {
                            val current = lines[i]
                            if (isIndentedCode(current)) {
                                code.add(current.removeCodeIndent()); i++
                            } else if (current.isBlank() && lines.drop(i + 1).firstOrNull { it.isNotBlank() }
                                    ?.let(::isIndentedCode) == true
                            ) {
                                code.add(""); i++
                            } else {
                                break
                            }
                        }
                        blocks.add(MarkdownBlock.CodeBlock(null, code.joinToString("\n")))
                    }

                    headingPattern.find(line) != null -> {
                        val match = headingPattern.find(line)!!
                        blocks.add(
                            MarkdownBlock.Heading(
                                match.groupValues[1].length,
                                MarkdownInline.parse(match.groupValues[2]),
                            ),
                        )
                        i++
                    }

                    line.trimStart().startsWith(">") -> {
                        val quote = mutableListOf<String>()
                        while (i < lines.size && lines[i].trimStart().startsWith(">")) {
                            // Only one '>' is removed, so nested quote markers stay in the text.
                            quote.add(lines[i].trimStart().removePrefix(">").trimStart()); i++
                        }
                        blocks.add(MarkdownBlock.Quote(MarkdownInline.parse(quote.joinWrappedLines())))
                    }

                    unorderedPattern.find(line) != null || orderedPattern.find(line) != null -> {
                        val ordered = orderedPattern.find(line) != null
                        // Digits that do not fit in an Int fall back to a start number of 1.
                        val startNumber = if (ordered) orderedPattern.find(line)!!.groupValues[2].toIntOrNull() ?: 1 else 1
                        val items = mutableListOf<String>()
                        val levels = mutableListOf<Int>()
                        while (i < lines.size) {
                            val match =
                                if (ordered) orderedPattern.find(lines[i]) else unorderedPattern.find(lines[i])
                            if (match != null) {
                                items.add(match.groupValues.last())
                                levels.add(indentLevel(match.groupValues[1]))
                                i++
                            } else if (items.isEmpty() || lines[i].isBlank() || lines[i].opensBlock()) {
                                if (lines[i].isBlank()) {
                                    // Keep consecutive items in one visual list across blank lines.
                                    var j = i
                                    while (j < lines.size && lines[j].isBlank()) j++
                                    val resumesSameKind = j < lines.size &&
                                        if (ordered) orderedPattern.find(lines[j]) != null else unorderedPattern.find(lines[j]) != null
                                    if (resumesSameKind) {
                                        i = j; continue
                                    }
                                }
                                break
                            } else {
                                // A lazy continuation line is appended to the last item, joined by
                                // a single space.
                                items[items.lastIndex] = items.last().trimEnd() + " " + lines[i].trim()
                                i++
                            }
                        }
                        blocks.add(
                            MarkdownBlock.ListBlock(
                                ordered,
                                items.map(MarkdownInline::parse),
                                startNumber,
                                levels,
                            ),
                        )
                    }

                    // The next line must be a divider. The current line is the header, and i += 2
                    // skips the divider.
                    line.contains('|') && i + 1 < lines.size && tableDividerPattern.matches(lines[i + 1]) -> {
                        val tableRows = mutableListOf(line.tableCells())
                        i += 2
                        while (i < lines.size && lines[i].contains('|') && lines[i].isNotBlank()) {
                            tableRows.add(lines[i].tableCells()); i++
                        }
                        blocks.add(MarkdownBlock.Table(tableRows.map { row -> row.map(MarkdownInline::parse) }))
                    }

                    else -> {
                        // The paragraph keeps joining lines until a blank, heading, list item,
                        // quote or backtick fence appears.
                        val text = mutableListOf(line.trim())
                        i++
                        while (i < lines.size && lines[i].isNotBlank() &&
                            headingPattern.find(lines[i]) == null &&
                            unorderedPattern.find(lines[i]) == null &&
                            orderedPattern.find(lines[i]) == null &&
                            !lines[i].trimStart().startsWith(">") &&
                            !lines[i].trimStart().startsWith("```")
                        ) {
                            text.add(lines[i].trim()); i++
                        }
                        blocks.add(MarkdownBlock.Paragraph(MarkdownInline.parse(text.joinToString(" "))))
                    }
                }
            }
            val spoken = blocks.toRoleAwareText()
            // Without matching role-aware text, fall back to plain speech text and no runs.
            if (spoken.text != blocks.toSpeechText()) return MarkdownDocument(applicable, blocks, blocks.toSpeechText())
            return MarkdownDocument(applicable, blocks, spoken.text, spoken.runs)
        }

        /** Removes Markdown image embeds from [source]. */
        fun withoutImageEmbeds(source: String): String = imageEmbed.replace(source, "")

        /**
         * Whether [text] reads as Markdown: an inline link, a strong block cue (ATX heading, fence), or
         * repeated list/quote/table structure in the first 400 lines, or one such cue together with bold.
         */
        fun looksLikeMarkdown(text: String): Boolean {
            // Only the first 64,000 characters are searched for a link.
            if (inlineLinkCue.containsMatchIn(text.take(64_000))) return true
            var structuralCues = 0
            for ((index, line) in text.lineSequence().withIndex()) {
                // Indices 0 through 400 are scanned, which is 401 lines.
                if (index > 400) break
                val trimmed = line.trimStart()
                if (trimmed.isEmpty()) continue
                if (strongCue.containsMatchIn(trimmed)) return true
                // The counter increments only when weakCue matches, because && short-circuits.
                if (weakCue.containsMatchIn(trimmed) && ++structuralCues >= 2) return true
            }
            // Bold markers only count alongside a structural cue.
            return structuralCues >= 1 && text.contains("**")
        }

        /** Strong confidence: a real ATX heading or a fenced code block. Never needs a second cue. */
        private val strongCue = Regex("""^(#{1,6}\s+\S|`{3,}|~{3,})""")

        /** Structural cue that needs corroboration. Bullets use an explicit separator plus content. */
        private val weakCue = Regex("""^([-+*•‣▪▫◦∙⁃]\s+\S|\d+[.)]\s+\S|>\s?\S|\|.+\|)""")

        /**
         * A fence closes only on a line made solely of the opening character and at least as long
         * as the opening. A "````" fence is not closed by "```", and a blank line never closes
         * one.
         */
        private fun closesFence(line: String, fence: String): Boolean =
            line.trim().length >= fence.length && line.trim().all { it == fence.first() }

        private fun indentLevel(indent: String): Int {
            // A tab counts as two columns, which is one level. Five spaces give level 2, and any
            // deeper indent is clamped to level 4.
            val columns = indent.sumOf { (if (it == '\t') 2 else 1).toInt() } / INDENT_COLUMNS
            return columns.coerceAtMost(MAX_LIST_DEPTH)
        }

        private fun isIndentedCode(line: String): Boolean = line.startsWith("    ") || line.startsWith('\t')

        /**
         * Exactly one tab or four spaces are removed, and any deeper indent is kept as code
         * content.
         */
        private fun String.removeCodeIndent(): String = when {
            startsWith('\t') -> drop(1)
            startsWith("    ") -> drop(4)
            else -> this
        }

        /**
         * For example, ["a", "b", "", "c"] becomes "a b\n\nc". A bare ">" line leaves an empty
         * entry, which splits paragraphs.
         */
        private fun List<String>.joinWrappedLines(): String =
            joinToString("\n").split(Regex("\n{2,}")).joinToString("\n\n") { paragraph ->
                // Unwrap the hard line breaks inside each paragraph.
                paragraph.lineSequence().map(String::trim).filter(String::isNotEmpty).joinToString(" ")
            }

        /**
         * Leading and trailing pipes are removed before splitting, so "| a | b |" gives ["a",
         * "b"].
         */
        private fun String.tableCells(): List<String> =
            trim().trim('|').split('|').map(String::trim)

        private fun String.opensBlock(): Boolean {
            val trimmed = trimStart()
            return trimmed.startsWith("```") ||
                trimmed.startsWith(">") ||
                isIndentedCode(this) ||
                headingPattern.find(this) != null ||
                unorderedPattern.find(this) != null ||
                orderedPattern.find(this) != null ||
                thematicBreakPattern.find(trimmed) != null ||
                tableDividerPattern.matches(this)
        }

        private val thematicBreakPattern = Regex("""^ {0,3}(?:-{3,}|\*{3,}|_{3,})\s*$""")
        private val fenceOpening = Regex("""^(`{3,}|~{3,})(.*)$""")
        /**
         * Only http(s) and mailto targets count as link cues.
         */
        private val inlineLinkCue = Regex("""!?\[[^]]*]\((?:https?://|mailto:)[^)]+\)""", RegexOption.IGNORE_CASE)
        /**
         * The URL may contain one level of balanced parentheses.
         */
        private val imageEmbed = Regex("""!\[[^]]*]\(((?:[^()]|\([^()]*\))+)\)""")
    }
}

internal val headingPattern = Regex("""^ {0,3}(#{1,6})\s+(.+?)(?:\s+#+)?\s*$""")
internal val unorderedPattern = Regex("""^([ \t]*)[-+*•‣▪▫◦∙⁃]\s+(.+)$""")
internal val orderedPattern = Regex("""^([ \t]*)(\d+)[.)]\s+(.+)$""")
internal val tableDividerPattern = Regex("""^\s*\|?\s*:?-{3,}:?\s*(\|\s*:?-{3,}:?\s*)+\|?\s*$""")

// A row already ending in one of these gets no extra period.
internal const val ROW_TERMINALS = ".!?…"

// Spoken before a table's header row.
internal const val TABLE_ANNOUNCEMENT = "Table.\n"

/** Declared languages whose content is read aloud as prose. */
private val PROSE_LANGUAGES = setOf("text", "txt", "plain", "plaintext", "prose", "quote")

// Code contains executable punctuation, assignments, paths, commands, or identifier-heavy lines. It is
// intentionally asymmetric: one suspicious line keeps the entire block out of TTS.
private val CODE_SIGNATURE = Regex(
    """[{}\[\]<>|`\\]|[;=]\s*$|=>|->|::|!=|==|\+=|&&|\|\||//|/\*|^\s*[$#>]\s|""" +
        """^\s*(?:def|class|function|import|from|package|public|private|return|var|val|let|const|if|for|while|echo|curl|git|npm|cd|sudo)\b|""" +
        """\w\(|\)\s*[.;{]|\w+/\w+|^\s*\.{0,2}/|^\s*[\w.-]+:(?:\s|$)|\S+:\S+|https?://""",
    RegexOption.MULTILINE,
)

// Thresholds and patterns for recognising prose in a block without a declared language.
private const val MIN_PROSE_WORDS = 12
private const val MIN_PROSE_WORD_FRACTION = 0.85
private const val MIN_WORDS_PER_PROSE_LINE = 5
private val PROSE_WORD = Regex(
    """["'(\u201c\u2018]*[\p{L}\p{N}]+(?:['\u2019-][\p{L}\p{N}]+)*[.,;:!?")\u201d\u2019\u2014]*""",
)
private val WHITESPACE = Regex("""\s+""")
private val SENTENCE_END = Regex("""[.!?][\s"')\u201d]|[.!?]$""", RegexOption.MULTILINE)

/**
 * Whether a fenced code block should be read aloud as prose.
 *
 * A declared language decides alone: only those in [PROSE_LANGUAGES] count as prose. Without one,
 * the block is prose only when no non-blank line matches [CODE_SIGNATURE], it has at least
 * [MIN_PROSE_WORDS] words of which at least [MIN_PROSE_WORD_FRACTION] look like prose words, it
 * contains a sentence end, and it averages at least [MIN_WORDS_PER_PROSE_LINE] words per line.
 */
fun markdownCodeBlockIsProse(code: String, language: String?): Boolean {
    // Only the first word of the info string counts, so "Text python" declares "text"; a declared
    // non-prose language such as "kotlin" returns false without the content being examined.
    val declared = language?.trim()?.lowercase(Locale.ROOT)?.substringBefore(' ')
    if (!declared.isNullOrEmpty()) return declared in PROSE_LANGUAGES

    val lines = code.lines().filter { it.isNotBlank() }
    // A single matching line rejects the whole block, however much prose surrounds it.
    if (lines.isEmpty() || lines.any { CODE_SIGNATURE.containsMatchIn(it) }) return false

    val words = WHITESPACE.split(code).filter { it.isNotEmpty() }
    if (words.size < MIN_PROSE_WORDS) return false
    val proseWords = words.count { PROSE_WORD.matches(it) }
    // With 20 words, at least 17 must match PROSE_WORD.
    return proseWords >= words.size * MIN_PROSE_WORD_FRACTION &&
        SENTENCE_END.containsMatchIn(code) &&
        words.size >= lines.size * MIN_WORDS_PER_PROSE_LINE
}

/** A link or image destination: the text inside angle brackets, or the raw target without its title. */
internal fun markdownDestination(raw: String): String {
    val value = raw.trim()
    if (value.startsWith('<')) {
        val end = value.indexOf('>')
        // Requiring end > 1 sends "<>" to the replacement below instead of returning an empty
        // target; "<a b>" gives "a b".
        if (end > 1) return value.substring(1, end)
    }
    // "Destination "Title"" and "Destination (title)" both collapse to the link target.
    return value.replace(Regex("""\s+(?:[\"']|\().*$"""), "")
}

/** The rendered line of each list item: its number or a bullet, followed by the item's plain text. */
fun markdownListItemLines(block: MarkdownBlock.ListBlock): List<String> =
    block.items.mapIndexed { index, item ->
        (if (block.ordered) "${block.start + index}. " else "\u2022 ") + plainText(item)
    }

/** The start offset of each line when the lines are joined with single newlines. */
fun markdownListItemStarts(lines: List<String>): List<Int> {
    var offset = 0
    return lines.map { line ->
        offset.also { offset += line.length + 1 }
    }
}

/**
 * The spoken form of one table row. The header row (index 0) is announced with [TABLE_ANNOUNCEMENT];
 * other rows are their non-blank trimmed cells joined by commas, ending with a period unless the
 * last character is already in [ROW_TERMINALS]. A row without any text is silent.
 */
fun markdownTableRowSpeech(headers: List<String>, cells: List<String>, rowIndex: Int): String {
    if (rowIndex == 0) {
        val titles = headers.map(String::trim).filter { it.isNotEmpty() }
        // A header row whose cells are all blank falls through and is silent, with no
        // announcement.
        if (titles.isNotEmpty()) return TABLE_ANNOUNCEMENT + titles.joinToString(", ") + "."
    } else {
        val values = cells.map(String::trim).filter { it.isNotEmpty() }
        if (values.isNotEmpty()) {
            val row = values.joinToString(", ")
            // "Yes, Maybe?" stays as is, while "Yes, No" becomes "Yes, No.".
            return if (row.last() in ROW_TERMINALS) row else "$row."
        }
    }
    return ""
}

/** One spoken line per table row, empty for rows without text. */
fun markdownTableRowSpeeches(block: MarkdownBlock.Table): List<String> {
    // The first row serves as the headers, so row 0 is spoken from these titles, and its cells are
    // not passed separately.
    val headers = block.rows.firstOrNull()?.map(::plainText) ?: emptyList()
    return block.rows.mapIndexed { rowIndex, row ->
        markdownTableRowSpeech(headers, row.map(::plainText), rowIndex)
    }
}

fun plainText(spans: List<InlineSpan>): String =
    visibleTextSpans(spans).joinToString("") { it.text }

/** The text a single block contributes to speech. */
fun speechText(block: MarkdownBlock): String =
    when (block) {
        is MarkdownBlock.Heading -> plainText(block.content)
        is MarkdownBlock.Paragraph -> plainText(block.content)
        is MarkdownBlock.Quote -> plainText(block.content)
        is MarkdownBlock.CodeBlock -> block.code
        is MarkdownBlock.ListBlock -> markdownListItemLines(block).joinToString("\n")
        is MarkdownBlock.Table -> markdownTableRowSpeeches(block).joinToString("\n")
    }

/**
 * Join the blocks into TTS text. A single newline separates table rows and list items, and blank
 * lines separate blocks.
 */
internal fun List<MarkdownBlock>.toSpeechText(): String =
    joinToString("\n\n") { speechText(it) }.trim()

/**
 * The spans that make up visible text: images are dropped, runs of spaces and tabs outside code are
 * collapsed, whitespace repeated across a span boundary is removed, and the whole run is trimmed.
 */
fun visibleTextSpans(spans: List<InlineSpan>): List<InlineSpan> {
    val result = ArrayList<InlineSpan>()
    spans.filterNot { it.hasStyle(InlineStyle.IMAGE) }.forEach { span ->
        var text = if (span.hasStyle(InlineStyle.CODE)) span.text else span.text.replace(Regex("[ \\t]{2,}"), " ")
        val previous = result.lastOrNull()
        // Across a boundary, "a " followed by " b" becomes "a " and "b", so only one space is
        // spoken.
        if (previous != null && previous.text.isNotEmpty() &&
            previous.text.last().let { it == ' ' || it == '\t' } &&
            text.firstOrNull().let { it == ' ' || it == '\t' }
        ) text = text.trimStart(' ', '\t')
        if (text.isNotEmpty()) result.add(span.copy(text = text))
    }

    // Trim leading and trailing whitespace, dropping spans that become empty.
    while (result.isNotEmpty()) {
        val edge = result.first()
        val trimmed = edge.text.trimStart(' ', '\t')
        if (trimmed.isNotEmpty()) {
            result[0] = edge.copy(text = trimmed)
            break
        }
        result.removeAt(0)
    }
    while (result.isNotEmpty()) {
        val edge = result.last()
        val trimmed = edge.text.trimEnd(' ', '\t')
        if (trimmed.isNotEmpty()) {
            result[result.lastIndex] = edge.copy(text = trimmed)
            break
        }
        result.removeAt(result.lastIndex)
    }
    return result
}
