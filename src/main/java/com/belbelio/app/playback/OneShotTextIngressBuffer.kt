/*
 * Holds text payloads under random UUID tokens, so each payload can be collected once. offer
 * validates the payload, stores it and evicts the oldest entries until both the entry and
 * character limits hold. take and takePayload remove the entry as they return it. Every public
 * method is synchronized on the instance, which keeps totalChars in step with the map.
 */
package com.belbelio.app.playback

import java.util.LinkedHashMap
import java.util.UUID

class OneShotTextIngressBuffer(
    private val maxEntries: Int,
    private val maxTotalChars: Int,
    private val validate: (String) -> Unit
) {
    init {
        require(maxEntries > 0)
        require(maxTotalChars > 0)
    }

    /**
     * Insertion order makes the first entry the oldest, which trim relies on.
     */
    private val entries = LinkedHashMap<String, PlaybackTextIngressPayload>()
    private var totalChars = 0

    @Synchronized
    fun offer(text: String): String = offer(PlaybackTextIngressPayload(text = text))

    @Synchronized
    fun offer(payload: PlaybackTextIngressPayload): String {
        // Validation runs before anything is stored, so if it throws, the buffer is unchanged.
        validate(payload.text)
        if (payload.readerSource.isNotEmpty()) validate(payload.readerSource)
        val token = UUID.randomUUID().toString()
        entries[token] = payload
        totalChars += payload.retainedChars
        // A payload whose retainedChars exceed maxTotalChars is evicted at once, so its token then
        // returns null.
        trim()
        return token
    }

    @Synchronized
    fun take(token: String): String? = takePayload(token)?.text

    @Synchronized
    fun takePayload(token: String): PlaybackTextIngressPayload? = entries.remove(token)?.also {
        totalChars -= it.retainedChars
    }

    @Synchronized
    fun clear() {
        entries.clear()
        totalChars = 0
    }

    @Synchronized
    fun size(): Int = entries.size

    // Evicts the oldest entries until both the entry and character limits hold.
    private fun trim() {
        while (entries.size > maxEntries || totalChars > maxTotalChars) {
            val first = entries.entries.firstOrNull() ?: return
            entries.remove(first.key)
            totalChars -= first.value.retainedChars
        }
    }
}
