/*
 * Closed set of block-level Markdown elements, each holding inline spans or raw code text, so a
 * when over them can be exhaustive.
 */
package com.belbelio.app.domain.importing

sealed interface MarkdownBlock {
    data class Heading(val level: Int, val content: List<InlineSpan>) : MarkdownBlock
    data class Paragraph(val content: List<InlineSpan>) : MarkdownBlock
    data class CodeBlock(val language: String?, val code: String) : MarkdownBlock
    data class Quote(val content: List<InlineSpan>) : MarkdownBlock
    data class ListBlock(
        val ordered: Boolean,
        val items: List<List<InlineSpan>>,
        val start: Int = 1,
        val levels: List<Int> = emptyList(),
    ) : MarkdownBlock {
        /**
         * An item with no recorded level defaults to nesting level 0.
         */
        fun levelAt(index: Int): Int = levels.getOrElse(index) { 0 }
    }
    data class Table(val rows: List<List<List<InlineSpan>>>) : MarkdownBlock
}
