/*
 * Turns parsed markdown blocks into one RoleAwareText whose runs mark which character ranges are
 * code and which are prose. Each block kind gets its own rendering branch, and the pieces are
 * appended through RoleTextBuilder. Lists get bullets or numbers, and tables become spoken rows.
 * Code blocks count as code unless markdownCodeBlockIsProse says otherwise. The entry point joins
 * the blocks with blank lines, trims the result, and then collapses runs of spaces or tabs.
 */
package com.belbelio.app.domain.importing

private fun MarkdownBlock.roleAwareText(): RoleAwareText =
    when (this) {
        is MarkdownBlock.Heading -> content.roleAwareText()
        is MarkdownBlock.Paragraph -> content.roleAwareText()
        is MarkdownBlock.Quote -> content.roleAwareText()
        is MarkdownBlock.CodeBlock ->
            RoleAwareText(
                text = code,
                runs =
                    if (code.isEmpty() || markdownCodeBlockIsProse(code, language)) {
                        // No runs means no range is marked code, and roleAt below treats any
                        // uncovered offset as prose.
                        emptyList()
                    } else {
                        listOf(SpeechRun(0, code.length, SpeechRole.CODE))
                    },
            )
        is MarkdownBlock.ListBlock -> {
            val builder = RoleTextBuilder()
            items.forEachIndexed { index, item ->
                if (index > 0) builder.append("\n")
                // An ordered list with start 3 yields "3. ", "4. " and so on, while an unordered
                // list prefixes each item with a bullet.
                builder.append(if (ordered) "${start + index}. " else "\u2022 ")
                builder.append(item.roleAwareText())
            }
            builder.build()
        }
        is MarkdownBlock.Table -> tableRoleAwareText(this)
    }

private fun List<InlineSpan>.roleAwareText(): RoleAwareText {
    val builder = RoleTextBuilder()
    // Only visible spans are spoken, and each is tagged CODE when it carries the code style and
    // PROSE otherwise.
    visibleTextSpans(this).forEach { span ->
        builder.append(
            span.text,
            if (span.hasStyle(InlineStyle.CODE)) SpeechRole.CODE else SpeechRole.PROSE,
        )
    }
    return builder.build()
}

private fun RoleAwareText.collapseHorizontalWhitespace(): RoleAwareText {
    // Returns the same instance unchanged when no two adjacent blanks exist.
    if (!Regex("[ \\t]{2,}").containsMatchIn(text)) return this
    val builder = RoleTextBuilder()
    // Offsets are looked up in ascending order, so the run cursor only moves forward.
    var runIndex = 0
    fun roleAt(offset: Int): SpeechRole {
        // Skips runs that end at or before the offset, which relies on runs being stored in
        // ascending order.
        while (runIndex < runs.size && runs[runIndex].endExclusive <= offset) runIndex++
        val run = runs.getOrNull(runIndex)
        return if (run != null && offset >= run.start && offset < run.endExclusive) run.role else SpeechRole.PROSE
    }
    var index = 0
    while (index < text.length) {
        if (text[index] != ' ' && text[index] != '\t') {
            builder.append(text[index].toString(), roleAt(index))
            index++
            continue
        }
        val start = index
        index++
        while (index < text.length && (text[index] == ' ' || text[index] == '\t')) {
            index++
        }
        // A lone blank is kept as written, so a single tab stays a tab.
        if (index - start == 1) {
            builder.append(text[start].toString(), roleAt(start))
        } else {
            val role =
                if ((start until index).all { roleAt(it) == SpeechRole.CODE }) {
                    SpeechRole.CODE
                } else {
                    SpeechRole.PROSE
                }
            builder.append(" ", role)
        }
    }
    return builder.build()
}

internal fun RoleAwareText.trimmed(): RoleAwareText {
    var start = 0
    while (start < text.length && text[start].isWhitespace()) start++
    var end = text.length
    // Runs are re-sliced to the kept range, and the same instance is returned when nothing needs
    // trimming.
    while (end > start && text[end - 1].isWhitespace()) end--
    if (start == 0 && end == text.length) return this
    return RoleAwareText(
        text = text.substring(start, end),
        runs = sentenceSpeechRuns(runs, start, end),
    )
}

private fun tableRoleAwareText(table: MarkdownBlock.Table): RoleAwareText {
    val rowTexts = table.rows.map { row -> row.map { cell -> cell.roleAwareText().trimmed() } }
    val header = rowTexts.firstOrNull().orEmpty()
    val builder = RoleTextBuilder()
    rowTexts.forEachIndexed { rowIndex, row ->
        if (rowIndex > 0) builder.append("\n")
        // The header is announced with "Table." only if some header cell has text; otherwise the
        // first row adds nothing.
        if (rowIndex == 0) {
            val nonEmpty = header.filter { it.text.isNotEmpty() }
            if (nonEmpty.isNotEmpty()) {
                builder.append("Table.\n")
                nonEmpty.forEachIndexed { index, cell ->
                    if (index > 0) builder.append(", ")
                    builder.append(cell)
                }
                builder.append(".")
            }
        } else {
            val cells = row.filter { it.text.isNotEmpty() }
            cells.forEachIndexed { index, cell ->
                if (index > 0) builder.append(", ")
                builder.append(cell)
            }
            // Ending cells "Apples" and "3" gives "Apples, 3.", and no period is added after ".",
            // "!", "?" or an ellipsis.
            if (cells.isNotEmpty() && cells.last().text.last() !in ".!?…") builder.append(".")
        }
    }
    return builder.build()
}

/** Joins the speech of each block, separated by blank lines. */
internal fun List<MarkdownBlock>.toRoleAwareText(): RoleAwareText {
    val builder = RoleTextBuilder()
    forEachIndexed { index, block ->
        if (index > 0) builder.append("\n\n")
        builder.append(block.roleAwareText())
    }
    // Collapsing runs after joining and trimming, so blanks that meet across block boundaries are
    // also reduced.
    return builder.build(trim = true).collapseHorizontalWhitespace()
}
