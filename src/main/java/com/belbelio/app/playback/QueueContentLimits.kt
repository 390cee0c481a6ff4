/*
 * Size limits for queue content, enforced with require, so oversized input throws
 * IllegalArgumentException. MAX_SOURCE_CHARS is 20,971,520 characters.
 */
package com.belbelio.app.playback

object QueueContentLimits {
    const val MAX_SOURCE_CHARS = 20 * 1024 * 1024
    const val MAX_SENTENCE_CHARS = 8_000
    const val MAX_SENTENCES = 200_000

    fun requireSource(content: String) {
        require(content.length <= MAX_SOURCE_CHARS) { "Document is too large for the playback queue." }
    }

    fun requireSentences(sentences: List<String>) {
        require(sentences.size <= MAX_SENTENCES) { "Document has too many sentences." }
        // The check stops at the first sentence over 8,000 characters.
        require(sentences.all { it.length <= MAX_SENTENCE_CHARS }) { "A sentence is too large for playback." }
    }
}
