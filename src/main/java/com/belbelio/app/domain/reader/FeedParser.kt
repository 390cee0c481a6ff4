/*
 * Turns RSS or Atom XML into a feed title and a capped list of entries with absolute HTTPS links.
 * parse picks RSS when a channel element exists and Atom otherwise, maps each item or entry child
 * to a FeedEntry, and drops entries whose link cannot resolve. Entries are deduplicated by stable
 * id before the count cap.
 */
package com.belbelio.app.domain.reader

import org.jsoup.parser.Parser
import java.io.StringReader
import java.net.URI
import java.net.URISyntaxException
import java.time.Instant
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

object FeedParser {
    const val MAX_XML_CHARS = 2 * 1024 * 1024
    const val MAX_ENTRIES = 200
    @Throws(URISyntaxException::class)
    fun parse(xml: String, sourceUrl: String): ParsedFeed {
        // The size check runs before any parsing, so oversized input is never parsed.
        require(xml.length <= MAX_XML_CHARS) { "Feed is too large." }
        // A null scheme also fails here, because the nullable equals returns false.
        require(URI(sourceUrl).scheme.equals("https", true)) { "Feed URL must use HTTPS." }
        val parser = Parser.xmlParser().apply { setTrackErrors(Int.MAX_VALUE) }
        val document = parser.parseInput(StringReader(xml), sourceUrl)
        val channel = document.selectFirst("channel")
        // If neither channel nor feed exists, the elvis chain below throws.
        val isAtom = channel == null
        val root = channel ?: document.selectFirst("feed") ?: error("Not an RSS or Atom feed.")
        // A blank title falls back to the host of the source URL.
        val title = root.selectFirst("title")?.text()?.trim().orEmpty().ifBlank { URI(sourceUrl).host ?: "Feed" }
        // Only direct children of the root are considered, not nested elements.
        val entries = root.children().filter { it.tagName().equals(if (isAtom) "entry" else "item", true) }
            .asSequence()
            .mapNotNull { entry ->
                val entryTitle = entry.selectFirst("title")?.text()?.trim().orEmpty()
                val link = if (isAtom) {
                    // Atom links with any other rel, such as self, are skipped.
                    entry.select("link").firstOrNull { it.attr("rel").isBlank() || it.attr("rel") == "alternate" }?.attr("href")
                } else entry.selectFirst("link")?.text()
                val resolved = link?.let { runCatching { URI(sourceUrl).resolve(it.trim()) }.getOrNull() } ?: return@mapNotNull null
                if (!resolved.scheme.equals("https", true) || resolved.host.isNullOrBlank()) return@mapNotNull null
                val url = resolved.toString()
                // Without a guid or id, the resolved URL becomes the stable id.
                val id = entry.selectFirst(if (isAtom) "id" else "guid")?.text()?.trim().orEmpty().ifBlank { url }
                // The first element that parses wins, in the order published, updated, pubDate.
                val published = listOf("published", "updated", "pubDate").firstNotNullOfOrNull { name ->
                    entry.selectFirst(name)?.text()?.let(::parseDate)
                }
                FeedEntry(id.take(512), entryTitle.ifBlank { url }.take(300), url, published)
            }
            // Drop entries that repeat an earlier stable id.
            .distinctBy { it.stableId }
            .take(MAX_ENTRIES).toList()
        return ParsedFeed(title.take(200), entries)
    }
    /**
     * Tries an ISO-8601 instant first, then the RFC 1123 form used by RSS; returns null if neither
     * parses.
     */
    private fun parseDate(value: String): Long? = runCatching { Instant.parse(value).toEpochMilli() }.getOrNull()
        ?: runCatching { ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() }.getOrNull()
}
