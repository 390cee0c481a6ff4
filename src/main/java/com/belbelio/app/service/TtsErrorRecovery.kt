package com.belbelio.app.service

/**
 * Retry budget for failed system TTS utterances, counted per sentence key ("itemId:index"):
 * each error gets the next delay until the budget is spent.
 */
internal class TtsErrorRecovery(private val delaysMs: List<Long> = listOf(400L, 1_200L, 3_000L)) {
    private val attempts = mutableMapOf<String, Int>()

    /** The wait before the next retry of [key], or null once its retries are exhausted. */
    fun nextDelay(key: String): Long? {
        val attempt = attempts[key] ?: 0
        attempts[key] = attempt + 1
        return delaysMs.getOrNull(attempt)
    }

    /** The sentence finished; its budget starts over. */
    fun complete(key: String) {
        attempts.remove(key)
    }
}
