/*
 * Defines the closed set of playback requests: queue edits, voice, speed and advance settings,
 * transport controls, and sentence and completion progress reports. Because the interface is
 * sealed, an exhaustive when over it needs no else branch, so adding a subtype forces each such
 * when to handle it.
 */
package com.belbelio.app.playback

sealed interface PlaybackCommand {
    /**
     * Only items is required; startItem defaults to 0, play to true, and startSentence and
     * positionMs to null when no starting point is given.
     */
    data class ReplaceQueue(
        val items: List<PlaybackItem>,
        val startItem: Int = 0,
        val startSentence: Int? = null,
        val positionMs: Long? = null,
        val play: Boolean = true,
    ) : PlaybackCommand

    data class Select(
        val itemId: String,
        val positionMs: Long? = null,
    ) : PlaybackCommand

    data class Append(val item: PlaybackItem) : PlaybackCommand
    data class InsertAtTop(val item: PlaybackItem) : PlaybackCommand
    data class Remove(val itemId: String) : PlaybackCommand
    data class Reorder(val fromIndex: Int, val toIndex: Int) : PlaybackCommand
    data class ReplaceItemContent(val item: PlaybackItem) : PlaybackCommand
    data class DefaultVoice(val voice: TtsVoicePreference?) : PlaybackCommand
    data class ItemVoice(
        val itemId: String,
        val voice: TtsVoicePreference?,
    ) : PlaybackCommand
    data class Speed(val value: Float) : PlaybackCommand
    data class AutoAdvance(val enabled: Boolean) : PlaybackCommand
    data class AutoRemoveCompleted(val enabled: Boolean) : PlaybackCommand
    /**
     * These carry no data, so each is one shared data object instance.
     */
    data object Play : PlaybackCommand
    data object Pause : PlaybackCommand
    data object Stop : PlaybackCommand
    data object Next : PlaybackCommand
    data object Previous : PlaybackCommand
    data class Seek(val positionMs: Long) : PlaybackCommand
    data class SentenceStarted(val index: Int) : PlaybackCommand
    data class SentenceCompleted(val itemId: String, val sentenceIndex: Int) : PlaybackCommand
    data object Completed : PlaybackCommand
}
