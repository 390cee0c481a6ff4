/*
 * Decides whether a queue state change needs a playback engine restart. Sentence and auto commands
 * never do. Remove and Reorder do only when the current item id or the sentence index changes.
 * Every other command does.
 */
package com.belbelio.app.playback

object PlaybackEngineRestartPolicy {
    fun requiresRestart(
        previous: PlaybackQueueState,
        next: PlaybackQueueState,
        command: PlaybackCommand
    ): Boolean = when (command) {
        is PlaybackCommand.SentenceStarted,
        is PlaybackCommand.SentenceCompleted,
        is PlaybackCommand.AutoAdvance,
        is PlaybackCommand.AutoRemoveCompleted -> false
        is PlaybackCommand.Remove,
        is PlaybackCommand.Reorder -> previous.currentItem?.id != next.currentItem?.id ||
            previous.sentenceIndex != next.sentenceIndex
        else -> true
    }
}
