/*
 * Loads a queued item on the IO dispatcher, then applies the desired queue state with that payload
 * filled in and playback pending, unless the generation or revision check rejects the result.
 */
package com.belbelio.app.service

import com.belbelio.app.playback.PlaybackQueueState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun VocaPlaybackService.hydratePayload(
    generation: Long,
    revisionAfterPause: Long,
    desired: PlaybackQueueState,
    itemId: String,
) {
    val item = withContext(Dispatchers.IO) { loadHydratedItem(itemId) }
    // The check runs after the load because state may change while the IO call is pending.
    if (!shouldApplyHydratedPayload(generation, payloadHydrationGeneration, revisionAfterPause, stateRevision)) return
    // A missing item clears the pending hydration and reports the failure through publishTts
    // instead of applying state.
    if (item == null) {
        payloadHydration = null
        publishTts("This queued reading could not be loaded. Remove it and import the document again.")
        return
    }
    payloadHydration = null
    val hydratedQueue = desired.queue.withHydratedPayload(item)
    applyState(desired.copy(queue = hydratedQueue), playPending = true)
}
