/*
 * Keeps an ordered playback queue in the Room table playback_queue, which is read in queuePosition
 * order with id breaking ties, either once or as a Flow. Insert, remove and reorder each load the
 * whole list, edit it in memory and hand it to replace. Replace clears the table and reinserts the
 * rows with queuePosition renumbered from 0, all inside one transaction. Progress updates change
 * only sentenceIndex and positionMs on one row.
 */
package com.belbelio.app.playback

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
abstract class PlaybackQueueDao {
    /**
     * id only breaks ties between equal queuePosition values.
     */
    @Query("SELECT * FROM playback_queue ORDER BY queuePosition, id")
    abstract suspend fun items(): List<QueueItemEntity>

    /**
     * Uses the same ordering as items, so observers see the order that the editing methods write
     * back.
     */
    @Query("SELECT * FROM playback_queue ORDER BY queuePosition, id")
    abstract fun observe(): Flow<List<QueueItemEntity>>

    @Query("SELECT * FROM playback_queue WHERE id = :itemId")
    abstract suspend fun item(itemId: String): QueueItemEntity?

    @Insert(entity = QueueItemEntity::class, onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertAll(items: List<QueueItemEntity>)

    @Query("""
        UPDATE playback_queue
        SET sentenceIndex = :sentenceIndex,
            positionMs = :positionMs
        WHERE id = :itemId
        """)
    /**
     * Returns the number of rows changed, which is 0 when no row has itemId.
     */
    abstract suspend fun updateProgress(
        itemId: String,
        sentenceIndex: Int,
        positionMs: Long,
    ): Int

    @Query("DELETE FROM playback_queue")
    abstract suspend fun clear()

    @Transaction
    open suspend fun replace(items: List<QueueItemEntity>) {
        // Rejects duplicate ids with IllegalArgumentException before clear runs, so a bad list
        // leaves the table untouched.
        require(items.map(QueueItemEntity::id).toSet().size == items.size) {
            "Queue item IDs must be unique"
        }
        clear()
        if (items.isEmpty()) return
        // Stored queuePosition is rewritten to the list index, so after any write it runs densely from
        // 0 and the caller's values are ignored.
        insertAll(items.mapIndexed { index, item -> item.copy(queuePosition = index) })
    }

    @Transaction
    open suspend fun insert(item: QueueItemEntity, position: Int) {
        // Drops any row with the same id first, so inserting an item already in the queue moves it
        // rather than duplicating it.
        val current = items()
            .filterNot { existing -> existing.id == item.id }
            .toMutableList()
        // Out-of-range positions are clamped: with 3 items, position 7 appends at index 3 and -1
        // puts the item first.
        current.add(position.coerceIn(0, current.size), item)
        replace(current)
    }

    @Transaction
    open suspend fun remove(itemId: String): Boolean {
        val current = items()
        val filtered = current.filterNot { item -> item.id == itemId }
        // An unchanged size means no item matched, so the table is not rewritten.
        if (filtered.size == current.size) return false
        replace(filtered)
        return true
    }

    @Transaction
    open suspend fun reorder(fromIndex: Int, toIndex: Int): Boolean {
        val current = items().toMutableList()
        if (
            fromIndex !in current.indices ||
            toIndex !in current.indices ||
            fromIndex == toIndex
        ) {
            return false
        }
        // Removes then re-adds, so toIndex is the item's final index: in [a, b, c], reorder(0, 2)
        // gives [b, c, a].
        current.add(toIndex, current.removeAt(fromIndex))
        replace(current)
        return true
    }
}
