/*
 * Returns a parsed MarkdownDocument for a source string and footnote handling, reusing an earlier
 * parse when it can. Normal sources live in an access-ordered map capped at two entries, and
 * oversized ones live in one weakly held slot. Both paths lock on the map.
 */
package com.belbelio.app.domain.importing

import java.lang.ref.WeakReference

/**
 * A small two-document LRU cache keyed by source string and footnote handling.
 *
 * Sources longer than [MAX_CACHEABLE_SOURCE_CHARS] are not put in the LRU map; only the most
 * recent one is remembered, through weak references to both the source and its document.
 */
internal object MarkdownDocumentCache {
    private const val MAX_ENTRIES = 2

    private const val MAX_CACHEABLE_SOURCE_CHARS = 256_000

    private data class OversizedEntry(
        val source: WeakReference<String>,
        val handling: FootnoteHandling,
        val document: WeakReference<MarkdownDocument>,
    )

    /**
     * The third argument selects access order, so each lookup moves its key to the end and the
     * eldest entry is the least recently used.
     */
    private val entries = object : LinkedHashMap<Pair<String, FootnoteHandling>, MarkdownDocument>(
        MAX_ENTRIES + 2,
        0.75f,
        true,
    ) {
        /**
         * Runs after each insert, so a third key evicts the least recently used one and the map
         * stays at two.
         */
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Pair<String, FootnoteHandling>, MarkdownDocument>) =
            size > MAX_ENTRIES
    }

    private var oversizedEntry: OversizedEntry? = null

    fun get(source: String, handling: FootnoteHandling, parse: () -> MarkdownDocument): MarkdownDocument {
        if (source.length > MAX_CACHEABLE_SOURCE_CHARS) {
            synchronized(entries) {
                // Either weak reference may already have been cleared, which makes get return null
                // and turns this into a miss.
                val cached = oversizedEntry
                    ?.takeIf { it.source.get() == source && it.handling == handling }
                val cachedDocument = cached?.document?.get()
                if (cached != null && cachedDocument != null) {
                    // Points the weak reference at the caller's live string, so the slot keeps
                    // matching while the caller holds that string.
                    oversizedEntry = cached.copy(source = WeakReference(source))
                    return cachedDocument
                }
                // Here parse runs inside the lock.
                return parse().also {
                    oversizedEntry = OversizedEntry(
                        source = WeakReference(source),
                        handling = handling,
                        document = WeakReference(it),
                    )
                }
            }
        }

        val key = source to handling
        synchronized(entries) {
            entries[key]?.let { return it }
        }
        // Parsing happens outside the lock, so two threads can both parse the same key.
        val document = parse()
        return synchronized(entries) {
            // When two threads parse the same key, getOrPut keeps whichever document was stored
            // first, so both callers get the same instance.
            entries.getOrPut(key) { document }
        }
    }
}
