package com.belbelio.app.playback

import kotlinx.serialization.Serializable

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
    /**
     * The default itemIndex of -1, or any out-of-range index, gives null rather than throwing.
     */
    val currentItem: PlaybackItem? get() = queue.getOrNull(itemIndex)
    val currentSentence: String?
        get() = currentItem?.sentences?.getOrNull(sentenceIndex)

    /**
     * Always false when there is no current item.
     */
    fun isCurrentSentence(itemId: String, index: Int): Boolean =
        currentItem?.id == itemId && sentenceIndex == index
}
