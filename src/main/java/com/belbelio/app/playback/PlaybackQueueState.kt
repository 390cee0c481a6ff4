/*
 * A serializable snapshot of the playback queue that exposes the current item and sentence through
 * its indices, plus helpers for loaded and unloaded TTS payloads. Sentence counts fall back to a
 * persisted number when a payload isn't loaded. A sentence position is carried across changed text
 * by matching normalized sentences. Loaded TTS payloads are dropped from every item except the
 * current one.
 */
package com.belbelio.app.playback

import kotlinx.serialization.Serializable
import kotlin.math.abs

@Serializable
data class PlaybackQueueState(
    val queue: List<PlaybackItem> = emptyList(),
    val itemIndex: Int = -1,
    val sentenceIndex: Int = 0,
    val positionMs: Long = 0,
    val speed: Float = 1.0f,
    val playWhenReady: Boolean = false,
    val autoAdvance: Boolean = false,
    val autoRemoveCompleted: Boolean = true,
    val defaultVoice: TtsVoicePreference? = null,
    val sleepTimer: SleepTimerState = SleepTimerState(),
) {
    val currentItem: PlaybackItem? get() = queue.getOrNull(itemIndex)
    val currentSentence: String?
        get() = currentItem?.sentences?.getOrNull(sentenceIndex)

    fun isCurrentSentence(itemId: String, index: Int): Boolean =
        currentItem?.id == itemId && sentenceIndex == index
}

val PlaybackItem.playableSentenceCount: Int
    get() {
        if (payloadLoaded) {
            return sentences.size
        }
        // Negative persisted counts are clamped, so an unloaded item reports 0 rather than a
        // negative size.
        return persistedSentenceCount.coerceAtLeast(0)
    }

val PlaybackItem.requiresPayloadHydration: Boolean
    get() = kind == PlaybackKind.TTS && !payloadLoaded

fun relocatedSentenceIndex(
    beforeSentences: List<String>,
    beforeIndex: Int,
    after: PlaybackItem,
): Int {
    val lastSafe = (after.playableSentenceCount - 1).coerceAtLeast(0)
    // For example, beforeIndex 7 with 5 playable sentences gives lastSafe 4 and fallback 4; with
    // no sentences both are 0.
    val fallback = beforeIndex.coerceIn(0, lastSafe)
    // If beforeIndex is outside beforeSentences, there is no text to match, so the clamped index
    // is used.
    val needle = beforeSentences.getOrNull(beforeIndex)?.let(::sentenceMatchKey) ?: return fallback
    if (needle.isEmpty() || after.sentences.isEmpty()) return fallback
    // Prefer the matching sentence closest to the previous position; the first one wins on ties.
    return after.sentences.indices
        .filter { i -> sentenceMatchKey(after.sentences[i]) == needle }
        .minByOrNull { abs(it - beforeIndex) }
        ?.coerceIn(0, lastSafe)
        ?: fallback
}

// Normalizes a sentence for identity matching: removes the footnote-marker shapes `[^n]` and
// bracketed `[nn]`, then keeps only letters and digits, each lowercased.
private val FOOTNOTE_MARKER_SHAPES = Regex("""\[\^[^\]\s]+]:?|\[\d{1,3}]""")

private fun sentenceMatchKey(sentence: String): String {
    // For example, "Note[^2]: Hello, World[12]!" becomes "notehelloworld".
    val stripped = FOOTNOTE_MARKER_SHAPES.replace(sentence, "")
    return buildString {
        for (ch in stripped) {
            if (ch.isLetterOrDigit()) append(ch.lowercaseChar())
        }
    }
}

fun PlaybackQueueState.unloadInactiveTtsPayloads(): PlaybackQueueState {
    val hasInactivePayload = queue.indices.any { index ->
        index != itemIndex && queue[index].kind == PlaybackKind.TTS && queue[index].payloadLoaded
    }
    // Returns the same instance when there is nothing to unload, so no copy is made.
    if (!hasInactivePayload) return this
    val nextQueue = queue.mapIndexed { index, item ->
        if (index == itemIndex) item else item.withoutTtsPayload()
    }
    return copy(queue = nextQueue)
}

fun PlaybackItem.withoutTtsPayload(): PlaybackItem {
    if (kind != PlaybackKind.TTS || !payloadLoaded) return this
    return copy(
        source = "",
        sentences = emptyList<String>(),
        persistedSentenceCount = playableSentenceCount,
        payloadLoaded = false,
        rawSource = "",
        speechRuns = emptyList(),
        rawSpeechRuns = emptyList(),
        readerSource = "",
    )
}
