package com.belbelio.app.widget

/** Keeps the measured widget document and its derived rows in process memory
    across rebinds instead of rebuilding them on every push. */
internal object WidgetDocumentCache {
    /**
     * Chunk width is part of the key, so each width of one document is cached separately.
     */
    data class RowsKey(val identity: String, val chunkChars: Int)

    // Access-ordered LRU of derived row sets, holding at most four entries.
    private val rowSets = object : LinkedHashMap<RowsKey, List<WidgetRow>>(4, 0.75f, true) {
        /**
         * With access order, reads refresh entries, so a fifth key evicts the least recently read.
         */
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<RowsKey, List<WidgetRow>>?) = size > 4
    }

    private var document: WidgetDocument? = null

    /** The cached document, only while its identity still matches. */
    fun cached(identity: String): WidgetDocument? = synchronized(this) {
        document?.takeIf { it.identity == identity }
    }

    /**
     * Concurrent misses may each run build, but only the first stored document is kept and
     * returned.
     */
    fun document(identity: String, build: () -> WidgetDocument): WidgetDocument {
        synchronized(this) {
            document?.takeIf { it.identity == identity }?.let { return it }
        }
        // Build outside the lock so concurrent callers are not serialised behind it.
        val built = build()
        return synchronized(this) {
            // Prefer a matching document stored by another caller meanwhile.
            document?.takeIf { it.identity == identity } ?: built.also {
                document = it
                rowSets.clear() // Rows belong to the old document.
            }
        }
    }

    /** Drops the cached document and its row sets. */
    fun clear() = synchronized(this) {
        document = null
        rowSets.clear()
    }

    fun rows(document: WidgetDocument, chunkChars: Int): List<WidgetRow> {
        val key = RowsKey(document.identity, chunkChars)
        synchronized(this) { rowSets[key] }?.let { return it }
        val built = widgetRows(document, chunkChars)
        return synchronized(this) {
            // If another caller stored rows for this key meanwhile, those are returned and this
            // build is discarded.
            rowSets.getOrPut(key) { built }
        }
    }
}
