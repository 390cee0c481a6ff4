/*
 * Sorts newest first by passing the arguments to compareValues in swapped order; null createdAt
 * sorts last.
 */
package com.belbelio.app.data.reader

import com.belbelio.app.domain.reader.NostrEvent

internal class OutboxCreatedAtDescending : Comparator<NostrEvent> {
    override fun compare(
        a: NostrEvent,
        b: NostrEvent,
    ): Int = compareValues(b.createdAt, a.createdAt)
}
