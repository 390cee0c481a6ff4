package com.belbelio.app.domain.importing

import java.text.Normalizer
import java.util.Locale

object PlainTextNormalizer {
    private const val INDENT_TAB_COLUMNS = 2
    private val horizontalWhitespace = Regex("[\\t\\x0B\\f\\r ]+")
    private val excessiveLines = Regex("\\n{3,}")
    /**
     * Matches five or more single letters, each followed by exactly one space or tab, so
     * double-spaced letters and four-letter runs such as `a b c d` stay as they are.
     */
    private val spacedWord = Regex("(?<![\\p{L}\\p{N}])(?:\\p{L}[ \\t]){4,}\\p{L}(?![\\p{L}\\p{N}])")
    private val wrappedSpacedWord = Regex(
        "(?<![\\p{L}\\p{N}])((?:\\p{L}[ \\t]){2,}\\p{L})[ \\t]*\\n[ \\t]*((?:\\p{L}[ \\t]){1,}\\p{L})(?![\\p{L}\\p{N}])",
    )

    /**
     * Normalizes plain text, collapsing the horizontal whitespace within each line and runs of
     * blank lines.
     */
    fun normalize(input: String): String =
        normalize(input, keepIndent = false)

    /**
     * Rejoins words spread out by PDF justification, for example `c a r i ñ o`, into the
     * contiguous word (`cariño`). The repair is one regular expression over the text and one over
     * each line; it never attempts grammar or meaning inference.
     */
    private fun normalize(input: String, keepIndent: Boolean): String {
        // Compatibility folding runs first so the replacements and patterns below see folded
        // characters.
        val unicode = Normalizer.normalize(input, Normalizer.Form.NFKC)
        val controlsRemoved = unicode
            .replace('\u0000', ' ')
            .replace('\u00A0', ' ')
            // Soft hyphens are invisible break hints, not speakable text.
            .replace("\u00AD", "")
            .replace(Regex("[\u200B\uFEFF]"), "")
        // CRLF is replaced before a lone CR; the reverse order would turn each CRLF into two
        // newlines.
        val lineBreaks = controlsRemoved.replace("\r\n", "\n").replace('\r', '\n')
        // A PDF may place one glyph at the end of a line and the rest of the same word at the
        // start of the next. Repair only when both parts hold at least five letters together, so
        // short spaced sequences are not mistaken for justification.
        val acrossLineBreaks = wrappedSpacedWord.replace(lineBreaks) { match ->
            val joined = "${match.groupValues[1]} ${match.groupValues[2]}"
            if (joined.count { it.isLetter() } >= 5) speechWord(joined) else match.value
        }
        val rejoined = acrossLineBreaks
            .lines()
            .joinToString("\n") { line ->
                // Repairs spaced words and collapses whitespace within the line. With keepIndent the
                // leading columns are kept, each indentation tab counting as INDENT_TAB_COLUMNS spaces.
                val repairedJustifiedWord = spacedWord.replace(line) { match ->
                    speechWord(match.value)
                }
                if (!keepIndent) {
                    return@joinToString horizontalWhitespace.replace(repairedJustifiedWord, " ").trim()
                }
                val leading = repairedJustifiedWord.takeWhile { it == ' ' || it == '\t' }
                // Example: a tab then two spaces gives 2 + 2 = 4 columns.
                val columns = leading.sumOf { if (it == '\t') INDENT_TAB_COLUMNS else 1 }
                val body = repairedJustifiedWord.trimStart().replace(horizontalWhitespace, " ").trimEnd()
                // Whitespace-only lines become empty, so the blank-line bound below counts them as
                // blank.
                if (body.isEmpty()) "" else " ".repeat(columns) + body
            }
        val boundedBlankLines = excessiveLines.replace(rejoined, "\n\n")
        // A plain trim here would strip the first line's indentation.
        return if (keepIndent) trimBlankEdges(boundedBlankLines) else boundedBlankLines.trim()
    }

    private fun speechWord(value: String): String {
        val joined = value.filterNot(Char::isWhitespace)
        // Letters that are not all capitals are kept as extracted; an all-caps run like `H E L L
        // O` becomes `Hello`.
        if (joined.any { it.isLetter() && !it.isUpperCase() }) return joined
        return joined.lowercase(Locale.ROOT).replaceFirstChar { it.titlecase() }
    }

    /** Removes completely blank lines at the start and end of the text. */
    private fun trimBlankEdges(text: String): String {
        val nonBlank = text.lines().dropWhile(String::isBlank)
        val end = nonBlank.indexOfLast { it.isNotBlank() }
        // end is negative only when every line is blank, and the result is then empty.
        return if (end < 0) "" else nonBlank.take(end + 1).joinToString("\n")
    }

    /**
     * Normalizes like [normalize], but keeps the leading indentation of every line and only
     * trims blank lines at the edges.
     */
    fun normalizeForMarkdown(input: String): String =
        normalize(input, keepIndent = true)
}
