/*
 * Turns a URL into readable page text. The fetched document is stripped of non-content elements,
 * and the text of its article, main part or body is collected block by block. A title and word
 * offsets are then derived from it. All work runs on the injected dispatcher, and any failure is
 * returned as a failed Result.
 */
package com.belbelio.app.data.repository

import com.belbelio.app.domain.model.WebContent
import com.belbelio.app.domain.model.WordInfo
import com.belbelio.app.domain.repository.WebContentRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import java.io.IOException
import java.net.URI

/**
 * Fetches a public HTTPS page through [SecureWebDocumentFetcher] and extracts its article title
 * and text, with the offset of every word in that text.
 */
class WebContentRepositoryImpl(
    private val ioDispatcher: CoroutineDispatcher,
) : WebContentRepository {

    override suspend fun extractContentWithWordInfo(url: String): Result<WebContent> =
        withContext(ioDispatcher) {
            try {
                val document = fetchValidatedDocument(url)
                val text = articleText(document)
                // A page with no readable text is reported as a failure, not as empty content.
                if (text.isBlank()) throw IOException("No readable content found on the page.")
                Result.success(buildContentResult(text, document))
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                Result.failure(error)
            }
        }

    private fun fetchValidatedDocument(url: String): Document = SecureWebDocumentFetcher.fetch(url)

    private fun buildContentResult(text: String, document: Document): WebContent {
        // Title order: the page's title element, then the first h1, then the host of the
        // document's location, else empty. articleText runs first and removes header and nav, so
        // the h1 fallback sees only headings that remain.
        val title = document.title().trim().ifBlank {
            document.selectFirst("h1")?.text()?.trim().orEmpty()
        }.ifBlank { runCatching { URI(document.location()).host }.getOrNull().orEmpty() }
        // Each run of non-whitespace is a word whose end offset is one past its last character:
        // "Hi there" gives Hi at 0 to 2 and there at 3 to 8.
        val words = WORD.findAll(text).map(::toWordInfo).toList()
        return WebContent(document.location(), title, text, words)
    }

    /** The text of the page's article (or main part, or body), one block a paragraph. */
    private fun articleText(document: Document): String {
        document.select(NON_CONTENT).remove()
        val root: Element = document.selectFirst("article")
            ?: document.selectFirst("main")
            ?: document.body()
            ?: return ""
        val blocks = root.select(BLOCKS)
            // A block inside another listed block is read with its parent.
            .filter { block -> block.parents().takeWhile { it != root }.none { it.`is`(BLOCKS) } }
            .mapNotNull { block ->
                val line = block.text().trim()
                when {
                    line.isEmpty() -> null
                    block.tagName() == "li" -> toBulletLine(line)
                    else -> line
                }
            }
        // Blocks are separated by a blank line; a root with no listed blocks falls back to its
        // whole text.
        return if (blocks.isEmpty()) root.text().trim() else blocks.joinToString("\n\n")
    }

    private fun toBulletLine(line: String): String = "• $line"

    private fun toWordInfo(match: MatchResult): WordInfo =
        WordInfo(match.value, match.range.first, match.range.last + 1)

    private companion object {
        const val NON_CONTENT = "script, style, noscript, template, nav, header, footer, aside, form, iframe, svg, button"
        const val BLOCKS = "h1, h2, h3, h4, h5, h6, p, li, blockquote, pre"
        val WORD = Regex("""\S+""")
    }
}
