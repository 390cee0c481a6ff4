package com.belbelio.app.domain.importing

/**
 * Drops text that repeats on nearly every page: running headers, footers, and page numbers
 * (`1`, `Page 3`, `-12-`, `7/10`). A line is furniture only when the same normalised line
 * sits within the top or bottom few lines of at least [REPEAT_FRACTION] of the pages.
 * Needs a handful of pages before it can call anything repeated, so short text passes
 * through untouched.
 */
object PageFurniture {
    private const val EDGE_LINES = 2
    private const val MIN_PAGES = 3
    private const val REPEAT_FRACTION = 0.6
    private const val MAX_FURNITURE_LENGTH = 70
    private const val SENTENCE_ENDINGS = ".!?。"

    private val PAGE_NUMBER = Regex(
        """^[\[(\-–—|]*\s*(?:page\s*)?\d{1,4}\s*(?:/|of|von|de)?\s*\d{0,4}\s*[])\-–—|]*$""",
        RegexOption.IGNORE_CASE,
    )
    private val DIGITS = Regex("""\d+""")
    private val SPACE = Regex("""\s+""")

    /** A real sentence ends with sentence punctuation and runs longer than a folio line. */
    private fun couldBeFurniture(line: String): Boolean =
        line.length <= MAX_FURNITURE_LENGTH && line.last().toString() !in SENTENCE_ENDINGS

    private fun isPageNumber(line: String): Boolean = PAGE_NUMBER.matches(line)

    /** Collapses case, spacing, and digits so "Page 1"/"Page 2" count as one repeated line. */
    private fun normalise(line: String): String =
        line.replace(DIGITS, "#").replace(SPACE, " ").lowercase()

    private fun repeatedEdgeLines(pages: List<String>): Set<String> {
        val counts = mutableMapOf<String, Int>()
        for (page in pages) {
            val lines = page.lines().map { it.trim() }.filter { it.isNotEmpty() }
            if (lines.isEmpty()) continue
            (lines.take(EDGE_LINES) + lines.takeLast(EDGE_LINES)).toSet()
                .filter { couldBeFurniture(it) }
                .forEach { key -> counts[normalise(key)] = (counts[normalise(key)] ?: 0) + 1 }
        }
        // With 10 pages the threshold is 6. With 4 pages it is max(3, 2) = 3.
        val threshold = maxOf(MIN_PAGES, (pages.size * REPEAT_FRACTION).toInt())
        return counts.filterValues { it >= threshold }.keys
    }

    /** Removes repeated and page-number edge lines from each page's text. */
    fun strip(pages: List<String>): List<String> {
        if (pages.size < MIN_PAGES) return pages
        val furniture = repeatedEdgeLines(pages)
        return pages.map { page ->
            val all = page.lines()
            val content = all.indices.filter { all[it].trim().isNotEmpty() }
            val edges = (content.take(EDGE_LINES) + content.takeLast(EDGE_LINES)).toSet()
            all
                .filterIndexed { index, line ->
                    val trimmed = line.trim()
                    // Blank lines are kept so paragraph breaks survive. Page-number lines are
                    // dropped anywhere on the page, not just at the edges.
                    trimmed.isEmpty() ||
                        ((index !in edges || normalise(trimmed) !in furniture) && !isPageNumber(trimmed))
                }
                .joinToString("\n")
                .trim()
        }
    }
}
