/*
 * Half-open silent interval in milliseconds, with its length derived from both ends.
 */
package com.belbelio.app.service

internal data class SilenceSpan(val startMs: Long, val endMs: Long) {
    val durationMs: Long get() = endMs - startMs
}
