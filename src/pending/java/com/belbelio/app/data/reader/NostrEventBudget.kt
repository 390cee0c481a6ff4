/*
 * Collects Nostr events while enforcing a count cap, a retained-character cap and per-kind content
 * limits; accepted events accumulate in events.
 */
package com.belbelio.app.data.reader

import com.belbelio.app.domain.reader.NostrEvent

/** Enforces event-count and retained-character budgets. */
internal class NostrEventBudget(
    private val maxEvents: Int,
    private val maxRetainedChars: Int,
) {
    private val ids = mutableSetOf<String>()
    private var retainedChars = 0
    val events = mutableListOf<NostrEvent>()

    fun offer(event: NostrEvent, encodedChars: Int): NostrBudgetResult = when {
        // Duplicates and oversized notes are ignored before any limit is checked.
        event.id in ids -> NostrBudgetResult.IGNORED
        event.content.length > maxContentChars(event.kind) -> NostrBudgetResult.IGNORED
        // Subtracting avoids overflow: with a cap of 100 and 90 already retained, 11 more
        // characters reaches the limit.
        events.size >= maxEvents || encodedChars > maxRetainedChars - retainedChars ->
            NostrBudgetResult.LIMIT_REACHED
        else -> {
            ids += event.id
            events += event
            retainedChars += encodedChars
            NostrBudgetResult.ADDED
        }
    }

    companion object {
        const val MAX_PROFILE_CONTENT_CHARS = 32_000
        const val MAX_ARTICLE_CONTENT_CHARS = 1_000_000

        /**
         * Kind 0 uses the profile cap; every other kind uses the article cap.
         */
        internal fun maxContentChars(kind: Int): Int =
            if (kind == 0) MAX_PROFILE_CONTENT_CHARS else MAX_ARTICLE_CONTENT_CHARS
    }
}
