/*
 * Uses the wrapped comparator first and falls back to ascending id only when it returns zero. Two
 * events with different ids therefore never compare as equal.
 */
package com.belbelio.app.data.reader

import com.belbelio.app.domain.reader.NostrEvent

internal class OutboxIdThenBy(
    private val comparator: Comparator<NostrEvent>,
) : Comparator<NostrEvent> {
    override fun compare(
        a: NostrEvent,
        b: NostrEvent,
    ): Int = comparator.compare(a, b).takeIf { it != 0 } ?: compareValues(a.id, b.id)
}
