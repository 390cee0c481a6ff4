package com.belbelio.app.domain.importing

/**
 * Joins the soft wraps that PDF extraction leaves in prose. After whitespace normalization a hard
 * line break survives only as a newline between two non-blank lines of the same paragraph, so a
 * wrap is exactly an intra-paragraph newline and can be joined without any knowledge of the
 * document's fonts or column geometry.
 *
 * The transformation is conservative: every decision below errs toward keeping a break, because
 * an unjoined wrap is cosmetic while a wrongly joined block turns prose into an orphaned fragment.
 */
object SoftWrapRepair {
    // A list item or footnote opens a logical line of its own, which is never folded into the
    // line before it.
    private val listLine = Regex("^(?:[-•*]|\\d+[.)])\\s+")
    /**
     * Matches a definition opening such as `[^1]:`.
     */
    private val footnoteDefinition = Regex("^\\[\\^[^\\]\\s]+]:")
    /**
     * A reference such as `[12] Text`: one to three digits, then whitespace and text.
     */
    private val bracketedNote = Regex("^\\[\\d{1,3}]\\s+\\S")
    // A table row: text then a separator pipe then more text. The spaces around the pipe are
    // optional, so both `cell | cell` and the compact `cell|cell` are recognized.
    private val pipeRow = Regex("\\S\\s*\\|\\s*\\S")

    // Hyphenated line-wrap splits: a breaking hyphen at the end of a line, followed by whitespace
    // (the newline) and a lowercase continuation. `Once-\nderived` is one word.
    private val hyphenSplit = Regex("(?<=\\p{L})-\\s+(?=\\p{Ll})")
    private val runsOfSpace = Regex("\\s+")
    // A line that opens with a number followed by "." or ")" and whitespace.
    private val numberedLine = Regex("^\\d+[.)]\\s+")
    // Longest line that is still taken as a numbered heading.
    private const val MAX_HEADING_CHARS = 70

    private fun joinStructuredLines(lines: List<String>): String {
        val output = ArrayList<String>()
        // Set after a numbered heading so the line following it keeps its own line instead of
        // being appended to the heading.
        var previousMayContinue = false
        lines.forEach { line ->
            if (output.isEmpty() || structuralLine(line) || line.contains(pipeRow) || previousMayContinue) {
                output += line
                previousMayContinue = numberedHeading(line)
            } else {
                // Hyphens are repaired after joining: `inter-` followed by `national` becomes
                // `international`.
                output[output.lastIndex] =
                    "${output.last().trimEnd()} $line"
                    .replace(hyphenSplit, "")
                    .replace(runsOfSpace, " ")
            }
        }
        return output.joinToString("\n")
    }

    // A block continues the previous one only when it opens in lowercase and the previous one ends
    // in a letter, comma or hyphen; leaving a break unmerged is valid but a false join is not.
    private fun continuesAcrossBreak(previous: String, block: String): Boolean {
        val lastLine = previous.lines().last().trimEnd()
        val nextLine = block.lines().first().trimStart()
        if (lastLine.isEmpty() || nextLine.isEmpty()) return false
        // Lists, footnotes, table rows and a heading above the break always keep the blank line.
        if (structuralLine(nextLine) || nextLine.contains(pipeRow) || numberedHeading(lastLine)) return false
        val firstChar = nextLine.first()
        // Example: `the cat,` then `sat down` merges; `The end.` then `next` does not.
        return firstChar.isLowerCase() && lastLine.last().let { it.isLetter() || it == ',' || it == '-' }
    }

    // A short number-opened line without terminal punctuation, such as an outline heading.
    private fun numberedHeading(line: String): Boolean =
        line.length <= MAX_HEADING_CHARS &&
            line.contains(numberedLine) &&
            line.isNotEmpty() && line.last() !in ".!?:;,"

    // True when the line is something that must never be folded into a neighbor.
    private fun structuralLine(line: String): Boolean =
        line.contains(listLine) ||
            line.contains(footnoteDefinition) ||
            line.contains(bracketedNote)

    /**
     * Joins the hard-wrapped lines of each paragraph into one line and rejoins paragraphs that a
     * blank line split mid-sentence. List items, footnotes and table rows keep their own lines.
     */
    fun unwrap(normalized: String): String {
        // Start a fresh block only after a blank line. A hard-wrapped paragraph has a newline but
        // no blank line between its source lines.
        val newParagraph = Regex("\\n\\s*\\n")
        // Splits at each blank-line match; the final add keeps the text after the last separator,
        // or the whole input when there is none.
        val rawBlocks = buildList {
            var start = 0
            newParagraph.findAll(normalized).forEach { match ->
                add(normalized.substring(start, match.range.first))
                start = match.range.last + 1
            }
            add(normalized.substring(start))
        }
        val blocks = rawBlocks.mapNotNull { block ->
            val lines = block.lineSequence().map(String::trim).filter(String::isNotEmpty).toList()
            when {
                // Blocks made only of whitespace, such as the one before a leading blank line, are
                // dropped.
                lines.isEmpty() -> null
                // Wrapped list items and footnotes keep their line breaks.
                lines.any(::structuralLine) -> joinStructuredLines(lines)
                // One line with a pipe may be ordinary prose; more than one is taken as a table.
                lines.count { it.contains(pipeRow) } > 1 -> joinStructuredLines(lines)
                else -> lines
                    .joinToString(" ")
                    .replace(hyphenSplit, "")
                    .replace(runsOfSpace, " ")
            }
        }
        // Merge a continuation into the preceding block: a clause cut off by a blank line still
        // completes the last line above it.
        val joined = ArrayList<String>()
        for (block in blocks) {
            val lastBlock = joined.lastOrNull()
            if (lastBlock != null && continuesAcrossBreak(lastBlock, block)) {
                // Only the two boundary lines are joined; the other lines of both blocks keep
                // their breaks.
                joined[joined.lastIndex] = lastBlock.lines().dropLast(1)
                    .plus(
                        "${lastBlock.lines().last().trimEnd()} ${block.lines().first().trimStart()}"
                        .replace(hyphenSplit, "")
                        .replace(runsOfSpace, " "),
                    )
                    .plus(block.lines().drop(1))
                    .joinToString("\n")
            } else {
                joined.add(block)
            }
        }
        // Surviving paragraphs are separated by exactly one blank line.
        return joined.joinToString("\n\n").trim()
    }
}
