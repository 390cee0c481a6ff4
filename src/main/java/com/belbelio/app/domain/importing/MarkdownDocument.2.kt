package com.belbelio.app.domain.importing

import java.util.Locale

internal val headingPattern = Regex("""^ {0,3}(#{1,6})\s+(.+?)\s*#*\s*$""")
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
