/*
 * Defines the queue storage contract in terms of PlaybackItem. It offers one-shot loads, an
 * observable stream and mutating calls, and every member suspends except observe.
 */
package com.belbelio.app.playback

import kotlinx.coroutines.flow.Flow

interface PlaybackQueueRepository {
    /**
     * Omitting position passes Int.MAX_VALUE, which no other Int exceeds.
     */
    suspend fun insert(item: PlaybackItem, position: Int = Int.MAX_VALUE)

    suspend fun load(): List<PlaybackItem>

    suspend fun loadItem(itemId: String): PlaybackItem?

    suspend fun loadMetadata(): List<PlaybackItem>

    fun observe(): Flow<List<PlaybackItem>>

    suspend fun remove(itemId: String)

    suspend fun reorder(fromIndex: Int, toIndex: Int)

    suspend fun replace(queue: List<PlaybackItem>, active: PlaybackQueueState? = null)

    suspend fun updateProgress(itemId: String, sentenceIndex: Int, positionMs: Long): Boolean
}
