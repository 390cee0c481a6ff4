/*
 * Each begin() hands out a new, higher ticket, and isCurrent holds for it only until the next
 * begin().
 */
package com.belbelio.app.app

import java.util.concurrent.atomic.AtomicLong

class ExternalIngressGate {
    private val generation = AtomicLong()

    fun begin(): Long =
        generation.incrementAndGet()

    fun isCurrent(candidate: Long): Boolean =
        generation.get() == candidate
}
