/*
 * Rebuilds the live queue state after a restart by reconciling saved state with the queue read
 * from durable storage. Each overload returns a fresh state carrying only saved preferences when
 * the stored queue is empty. Otherwise it picks the current item by id, falling back to the saved
 * index clamped to the queue. The resume point survives only while that item's content revision
 * still matches, and the result is passed through PlaybackReducer.restore.
 */
package com.belbelio.app.playback

public object RestoredPlaybackState {
    public fun reconcile(
        saved: PlaybackStateSnapshot,
        durableQueue: List<PlaybackItem>,
    ): PlaybackQueueState {
        // An empty stored queue drops item, position and sleep timer, keeping only speed,
        // auto-advance, auto-remove and voice.
        if (durableQueue.isEmpty()) {
            return PlaybackQueueState(
                speed = saved.speed,
                autoAdvance = saved.autoAdvance,
                autoRemoveCompleted = saved.autoRemoveCompleted,
                defaultVoice = saved.defaultVoice,
            )
        }
        val matchedIndex = durableQueue.indexOfFirst { it.id == saved.activeItemId }
        // Without a matching id, fall back to the saved index clamped to the queue.
        val validIndex = if (matchedIndex >= 0) {
            matchedIndex
        } else {
            // Example: saved index 5 with three stored items gives lastIndex 2, so item 2 becomes
            // current.
            saved.itemIndex.coerceAtMost(durableQueue.lastIndex)
        }
        val item = durableQueue[validIndex]
        // If the item's content changed since saving, sentence and time offsets reset to 0, so
        // playback starts from the beginning.
        val sameRevision = ContentRevision.matches(
            saved.activeContentRevision,
            ContentRevision.forItem(item),
        )
        return PlaybackReducer.restore(
            PlaybackQueueState(
                queue = durableQueue,
                itemIndex = validIndex,
                sentenceIndex = if (sameRevision) saved.sentenceIndex else 0,
                positionMs = if (sameRevision) saved.positionMs else 0,
                speed = saved.speed,
                autoAdvance = saved.autoAdvance,
                autoRemoveCompleted = saved.autoRemoveCompleted,
                defaultVoice = saved.defaultVoice,
                sleepTimer = saved.sleepTimer,
            )
        )
    }

    public fun reconcile(
        saved: PlaybackQueueState,
        durableQueue: List<PlaybackItem>,
    ): PlaybackQueueState {
        if (durableQueue.isEmpty()) {
            return PlaybackQueueState(
                speed = saved.speed,
                autoAdvance = saved.autoAdvance,
                autoRemoveCompleted = saved.autoRemoveCompleted,
                defaultVoice = saved.defaultVoice,
            )
        }
        // A null saved current item matches nothing here, so the index fallback decides.
        val matchedByIdentity = durableQueue.indexOfFirst { it.id == saved.currentItem?.id }
        val validIndex = if (matchedByIdentity >= 0) {
            matchedByIdentity
        } else {
            saved.itemIndex.coerceAtMost(durableQueue.lastIndex)
        }
        val item = durableQueue[validIndex]
        val sameRevision = ContentRevision.matches(
            saved.currentItem?.effectiveRevision().orEmpty(),
            item.effectiveRevision(),
        )
        // saved.copy keeps every other saved field, the sleep timer included.
        return PlaybackReducer.restore(
            saved.copy(
                queue = durableQueue,
                itemIndex = validIndex,
                sentenceIndex = if (sameRevision) item.sentenceIndex else 0,
                positionMs = if (sameRevision) item.positionMs else 0L,
            )
        )
    }

    private fun PlaybackItem.effectiveRevision(): String = ContentRevision.forItem(this)
}
