/*
 * Hands out generation tokens; each begin or invalidate makes older tokens stale, so isCurrent
 * should guard each publication.
 */
package com.belbelio.app.app.ui

import java.util.concurrent.atomic.AtomicLong

internal class SentenceTimingPublicationGate {
    private val generation = AtomicLong(0)

    fun begin(): Long = generation.incrementAndGet()

    fun invalidate() {
        generation.incrementAndGet()
    }

    fun isCurrent(candidate: Long): Boolean = candidate == generation.get()
}
