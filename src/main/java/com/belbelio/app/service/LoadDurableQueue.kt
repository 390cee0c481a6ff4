/*
 * On the IO dispatcher, restores the store from the saved queue metadata.
 */
package com.belbelio.app.service

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun VocaPlaybackService.loadDurableQueue() = withContext(Dispatchers.IO) {
    val records = queueRepository.loadMetadata()
    val restored = store.restore(records)
    // Hydration gets the restored item index and fetches each item through loadItem.
    hydrateStartupQueue(records, restored.itemIndex, queueRepository::loadItem)
}
