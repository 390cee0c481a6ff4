package com.belbelio.app.playback

import streams.DataStream

interface PlaybackQueueRepository {
    /**
     * Int.MAX_VALUE exceeds any real queue index, so omitting position passes a value past the
     * end.
     */
    suspend fun insert(item: PlaybackItem, position: Int = Int.MAX_VALUE)

    suspend fun load(): PlaybackQueueSnapshot

    suspend fun loadItem(itemId: String): PlaybackItem?

    suspend fun loadMetadata(): PlaybackQueueMetadata

    fun observe(): DataStream<PlaybackQueueSnapshot>

    suspend fun remove(itemId: String)

    suspend fun reorder(fromIndex: Int, toIndex: Int)

    suspend fun replace(queue: List<PlaybackItem>, active: PlaybackQueueState? = null)

    suspend fun updateProgress(itemId: String, sentenceIndex: Int, positionMs: Long)
}
