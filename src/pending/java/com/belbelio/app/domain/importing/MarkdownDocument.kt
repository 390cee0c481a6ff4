package com.belbelio.app.domain.importing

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
                                code.add(removeCodeIndent(current)); i++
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
                            } else if (items.isEmpty() || lines[i].isBlank() || opensBlock(lines[i])) {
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
                                levels.toIntArray(),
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
            val spoken = toRoleAwareText(blocks)
            // Without matching role-aware text, fall back to plain speech text and no runs.
            if (spoken.text != toSpeechText(blocks)) return MarkdownDocument(applicable, blocks, toSpeechText(blocks))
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
            val columns = indent.sumOf { if (it == '\t') 2 else 1 } / INDENT_COLUMNS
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
