/*
 * Splits long text into pages along blank-line paragraph breaks, greedily packing whole paragraphs
 * and trimming each page; short text stays one page.
 */
package com.belbelio.app.domain.importing

object TextPaginator {
    const val DEFAULT_MAX_PAGE_LENGTH = 2_000

    fun paginate(
        text: String,
        maxPageLength: Int = DEFAULT_MAX_PAGE_LENGTH
    ): List<String> {
        if (text.isBlank()) return listOf("")
        val paragraphs = text.splitToSequence("\n\n").toList()
        // Text with at most two paragraphs or under 1,000 characters is never split.
        if (paragraphs.size <= 2 || text.length < 1_000) return listOf(text)
        val pages = mutableListOf<String>()
        var current = StringBuilder()
        for (p in paragraphs) {
            // Flushes before a paragraph would overflow, ignoring the separator: 1,500 plus a
            // 600-character paragraph exceeds 2,000, so a new page starts.
            if (current.isNotEmpty() && current.length + p.length > maxPageLength) {
                pages += current.toString().trim()
                current = StringBuilder()
            }
            if (current.isNotEmpty()) current.append("\n\n")
            current.append(p)
            // An overlong page is closed as soon as it exceeds the limit by half.
            if (current.length > maxPageLength * 1.5) {
                pages += current.toString().trim()
                current = StringBuilder()
            }
        }
        if (current.isNotEmpty()) pages += current.toString().trim()
        return pages.ifEmpty { listOf(text) }
    }
}
