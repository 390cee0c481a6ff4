/*
 * Stores a playback queue in the Room table playback_queue and reads it back as QueueItemEntity
 * rows. The constructor builds one insert-or-replace adapter and two reusable prepared statements.
 * Each single-statement write runs inside a transaction on Room's coroutine executor. Every read
 * maps the same nine columns in the same order and converts the kind column with one shared
 * QueueTypeConverters. The inherited multi-step operations are wrapped in withTransaction, so
 * their statements commit or roll back as one unit.
 */
package com.belbelio.app.playback

import android.database.Cursor
import android.os.CancellationSignal

import androidx.room.CoroutinesRoom
import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.SharedSQLiteStatement
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.query
import androidx.room.withTransaction
import androidx.sqlite.db.SupportSQLiteStatement
import kotlinx.coroutines.flow.Flow

import java.util.concurrent.Callable

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION"])
public class PlaybackQueueDao_Impl(
  __db: RoomDatabase,
) : PlaybackQueueDao() {
  private val __db: RoomDatabase

  /**
   * Built once and shared by all insertAll calls. Its INSERT OR REPLACE makes a row that collides
   * with an existing row on a unique key replace that row instead of failing.
   */
  private val __insertionAdapterOfQueueItemEntity: EntityInsertionAdapter<QueueItemEntity>

  /**
   * A single converter instance serves both the binding of kind on writes and its decoding on
   * every read path below.
   */
  internal val __queueTypeConverters: QueueTypeConverters = QueueTypeConverters()

  /**
   * A SharedSQLiteStatement keeps one compiled statement and hands it out between acquire and
   * release, so every use must release it.
   */
  private val __preparedStmtOfUpdateProgress: SharedSQLiteStatement

  private val __preparedStmtOfClear: SharedSQLiteStatement
  init {
    this.__db = __db
    this.__insertionAdapterOfQueueItemEntity = object : EntityInsertionAdapter<QueueItemEntity>(__db) {
      public override fun createQuery(): String = """
        |INSERT OR REPLACE INTO `playback_queue` (`id`,`title`,`kind`,`sourceRef`,`sentencesRef`,`sentenceCount`,`sentenceIndex`,`positionMs`,`queuePosition`) VALUES (?,?,?,?,?,?,?,?,?)
        """.trimMargin()

      // Placeholder indexes 1 to 9 follow the column list in createQuery. If a column is added or
      // reordered, both places must change together. Int fields are widened with toLong because
      // the statement only binds 64-bit integers.
      public override fun bind(statement: SupportSQLiteStatement, entity: QueueItemEntity) {
        statement.bindString(1, entity.id)
        statement.bindString(2, entity.title)
        statement.bindString(3, __queueTypeConverters.playbackKindToString(entity.kind))
        statement.bindString(4, entity.sourceRef)
        statement.bindString(5, entity.sentencesRef)
        statement.bindLong(6, entity.sentenceCount.toLong())
        statement.bindLong(7, entity.sentenceIndex.toLong())
        statement.bindLong(8, entity.positionMs)
        statement.bindLong(9, entity.queuePosition.toLong())
      }
    }
    // Bound in placeholder order: sentenceIndex first, positionMs second, the row id third.
    this.__preparedStmtOfUpdateProgress = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        val _query: String = "UPDATE playback_queue SET sentenceIndex = ?, positionMs = ? WHERE id = ?"
        return _query
      }
    }
    this.__preparedStmtOfClear = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        val _query: String = "DELETE FROM playback_queue"
        return _query
      }
    }
  }

  /**
   * Runs the inherited insert inside withTransaction. Whatever statements that body issues either
   * all commit or, if it throws, none do.
   */
  public override suspend fun insert(item: QueueItemEntity, next: Int) {
    __db.withTransaction {
        super@PlaybackQueueDao_Impl.insert(item, next)
    }
  }

  public override suspend fun insertAll(items: List<QueueItemEntity>) {
    // The true flag sends the callable to Room's transaction executor and suspends the caller
    // until it finishes.
    CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
      public override fun call() {
        // All items go in under one transaction, so a failure partway rolls back the rows already
        // written. An empty list commits without writing anything.
        __db.beginTransaction()
        try {
          __insertionAdapterOfQueueItemEntity.insert(items)
          __db.setTransactionSuccessful()
        } finally {
          __db.endTransaction()
        }
      }
    })
  }

  /**
   * Returns the number of rows the UPDATE changed, which is 0 when no row has itemId.
   */
  public override suspend fun updateProgress(
    itemId: String,
    sentenceIndex: Int,
    positionMs: Long,
  ): Int {
    return CoroutinesRoom.execute(__db, true, object : Callable<Int> {
      public override fun call(): Int {
        // The arguments are bound before the try block. The statement is released only by the
        // outer finally, which also covers a failed execute.
        val _stmt: SupportSQLiteStatement = __preparedStmtOfUpdateProgress.acquire()
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sentenceIndex.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, positionMs)
        _argIndex = 3
        _stmt.bindString(_argIndex, itemId)
        try {
          __db.beginTransaction()
          try {
            val _result: Int = _stmt.executeUpdateDelete()
            __db.setTransactionSuccessful()
            return _result
          } finally {
            __db.endTransaction()
          }
        } finally {
          // Releasing in the outer finally returns the shared statement even when
          // executeUpdateDelete or the transaction throws. Otherwise the next acquire could not
          // reuse it.
          __preparedStmtOfUpdateProgress.release(_stmt)
        }
      }
    })
  }

  /**
   * Deletes every row. Clearing an already empty table succeeds and changes nothing.
   */
  public override suspend fun clear() {
    CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
      public override fun call() {
        val _stmt: SupportSQLiteStatement = __preparedStmtOfClear.acquire()
        try {
          __db.beginTransaction()
          try {
            _stmt.executeUpdateDelete()
            __db.setTransactionSuccessful()
          } finally {
            __db.endTransaction()
          }
        } finally {
          __preparedStmtOfClear.release(_stmt)
        }
      }
    })
  }

  /**
   * Rows are sorted by queuePosition, and id breaks ties, so items with equal positions still come
   * out in a fixed order. The flow emits an initial list and re-runs the query whenever Room
   * reports a change to playback_queue.
   */
  public override fun observe(): Flow<List<QueueItemEntity>> {
    val _sql: String = "SELECT * FROM playback_queue ORDER BY queuePosition ASC, id ASC"
    // Unlike the one-shot reads, this query is acquired once outside the callable and is not
    // released in call, because every emission reruns it.
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 0)
    return CoroutinesRoom.createFlow(__db, false, arrayOf("playback_queue"),
        object : Callable<List<QueueItemEntity>> {
      public override fun call(): List<QueueItemEntity> {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
          val _cursorIndexOfTitle: Int = getColumnIndexOrThrow(_cursor, "title")
          val _cursorIndexOfKind: Int = getColumnIndexOrThrow(_cursor, "kind")
          val _cursorIndexOfSourceRef: Int = getColumnIndexOrThrow(_cursor, "sourceRef")
          val _cursorIndexOfSentencesRef: Int = getColumnIndexOrThrow(_cursor, "sentencesRef")
          val _cursorIndexOfSentenceCount: Int = getColumnIndexOrThrow(_cursor, "sentenceCount")
          val _cursorIndexOfSentenceIndex: Int = getColumnIndexOrThrow(_cursor, "sentenceIndex")
          val _cursorIndexOfPositionMs: Int = getColumnIndexOrThrow(_cursor, "positionMs")
          val _cursorIndexOfQueuePosition: Int = getColumnIndexOrThrow(_cursor, "queuePosition")
          // The list is presized to the cursor's row count, and an empty table yields an empty
          // list.
          val _result: MutableList<QueueItemEntity> = ArrayList<QueueItemEntity>(_cursor.count)
          while (_cursor.moveToNext()) {
            val _item: QueueItemEntity
            val _tmpId: String
            _tmpId = _cursor.getString(_cursorIndexOfId)
            val _tmpTitle: String
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle)
            val _tmpKind: PlaybackKind
            // The column is NOT NULL, so the kind read here is never null.
            val _tmp: String = _cursor.getString(_cursorIndexOfKind)
            // The stored text is turned back into a PlaybackKind by the same converter instance
            // that wrote it in bind.
            _tmpKind = __queueTypeConverters.stringToPlaybackKind(_tmp)
            val _tmpSourceRef: String
            _tmpSourceRef = _cursor.getString(_cursorIndexOfSourceRef)
            val _tmpSentencesRef: String
            _tmpSentencesRef = _cursor.getString(_cursorIndexOfSentencesRef)
            val _tmpSentenceCount: Int
            _tmpSentenceCount = _cursor.getInt(_cursorIndexOfSentenceCount)
            val _tmpSentenceIndex: Int
            _tmpSentenceIndex = _cursor.getInt(_cursorIndexOfSentenceIndex)
            val _tmpPositionMs: Long
            _tmpPositionMs = _cursor.getLong(_cursorIndexOfPositionMs)
            val _tmpQueuePosition: Int
            _tmpQueuePosition = _cursor.getInt(_cursorIndexOfQueuePosition)
            // Arguments are passed by position in the column order read above. A change to
            // QueueItemEntity's constructor order must be mirrored here and in the other two read
            // paths.
            _item = QueueItemEntity(_tmpId,_tmpTitle,_tmpKind,_tmpSourceRef,_tmpSentencesRef,_tmpSentenceCount,_tmpSentenceIndex,_tmpPositionMs,_tmpQueuePosition)
            _result.add(_item)
          }
          return _result
        } finally {
          _cursor.close()
        }
      }

      // The query is reused on every emission, so it is only released once the callable is collected.
      public fun finalize() {
        _statement.release()
      }
    })
  }

  /**
   * Gives a one-shot snapshot with the same ordering as observe. The CancellationSignal lets
   * coroutine cancellation abort the running query.
   */
  public override suspend fun items(): List<QueueItemEntity> {
    val _sql: String = "SELECT * FROM playback_queue ORDER BY queuePosition ASC, id ASC"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 0)
    val _cancellationSignal: CancellationSignal = CancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object : Callable<List<QueueItemEntity>> {
      public override fun call(): List<QueueItemEntity> {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
          val _cursorIndexOfTitle: Int = getColumnIndexOrThrow(_cursor, "title")
          val _cursorIndexOfKind: Int = getColumnIndexOrThrow(_cursor, "kind")
          val _cursorIndexOfSourceRef: Int = getColumnIndexOrThrow(_cursor, "sourceRef")
          val _cursorIndexOfSentencesRef: Int = getColumnIndexOrThrow(_cursor, "sentencesRef")
          val _cursorIndexOfSentenceCount: Int = getColumnIndexOrThrow(_cursor, "sentenceCount")
          val _cursorIndexOfSentenceIndex: Int = getColumnIndexOrThrow(_cursor, "sentenceIndex")
          val _cursorIndexOfPositionMs: Int = getColumnIndexOrThrow(_cursor, "positionMs")
          val _cursorIndexOfQueuePosition: Int = getColumnIndexOrThrow(_cursor, "queuePosition")
          val _result: MutableList<QueueItemEntity> = ArrayList<QueueItemEntity>(_cursor.count)
          while (_cursor.moveToNext()) {
            val _item: QueueItemEntity
            val _tmpId: String
            _tmpId = _cursor.getString(_cursorIndexOfId)
            val _tmpTitle: String
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle)
            val _tmpKind: PlaybackKind
            val _tmp: String = _cursor.getString(_cursorIndexOfKind)
            _tmpKind = __queueTypeConverters.stringToPlaybackKind(_tmp)
            val _tmpSourceRef: String
            _tmpSourceRef = _cursor.getString(_cursorIndexOfSourceRef)
            val _tmpSentencesRef: String
            _tmpSentencesRef = _cursor.getString(_cursorIndexOfSentencesRef)
            val _tmpSentenceCount: Int
            _tmpSentenceCount = _cursor.getInt(_cursorIndexOfSentenceCount)
            val _tmpSentenceIndex: Int
            _tmpSentenceIndex = _cursor.getInt(_cursorIndexOfSentenceIndex)
            val _tmpPositionMs: Long
            _tmpPositionMs = _cursor.getLong(_cursorIndexOfPositionMs)
            val _tmpQueuePosition: Int
            _tmpQueuePosition = _cursor.getInt(_cursorIndexOfQueuePosition)
            _item = QueueItemEntity(_tmpId,_tmpTitle,_tmpKind,_tmpSourceRef,_tmpSentencesRef,_tmpSentenceCount,_tmpSentenceIndex,_tmpPositionMs,_tmpQueuePosition)
            _result.add(_item)
          }
          return _result
        } finally {
          _cursor.close()
          // The query is used only once here, so it is released right after the cursor closes.
          _statement.release()
        }
      }
    })
  }

  /**
   * LIMIT 1 means that if several rows matched, only the first one the cursor returns is mapped.
   */
  public override suspend fun item(itemId: String): QueueItemEntity? {
    val _sql: String = "SELECT * FROM playback_queue WHERE id = ? LIMIT 1"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindString(_argIndex, itemId)
    val _cancellationSignal: CancellationSignal = CancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object : Callable<QueueItemEntity?> {
      public override fun call(): QueueItemEntity? {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
          val _cursorIndexOfTitle: Int = getColumnIndexOrThrow(_cursor, "title")
          val _cursorIndexOfKind: Int = getColumnIndexOrThrow(_cursor, "kind")
          val _cursorIndexOfSourceRef: Int = getColumnIndexOrThrow(_cursor, "sourceRef")
          val _cursorIndexOfSentencesRef: Int = getColumnIndexOrThrow(_cursor, "sentencesRef")
          val _cursorIndexOfSentenceCount: Int = getColumnIndexOrThrow(_cursor, "sentenceCount")
          val _cursorIndexOfSentenceIndex: Int = getColumnIndexOrThrow(_cursor, "sentenceIndex")
          val _cursorIndexOfPositionMs: Int = getColumnIndexOrThrow(_cursor, "positionMs")
          val _cursorIndexOfQueuePosition: Int = getColumnIndexOrThrow(_cursor, "queuePosition")
          val _result: QueueItemEntity?
          if (_cursor.moveToFirst()) {
            val _tmpId: String
            _tmpId = _cursor.getString(_cursorIndexOfId)
            val _tmpTitle: String
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle)
            val _tmpKind: PlaybackKind
            val _tmp: String = _cursor.getString(_cursorIndexOfKind)
            _tmpKind = __queueTypeConverters.stringToPlaybackKind(_tmp)
            val _tmpSourceRef: String
            _tmpSourceRef = _cursor.getString(_cursorIndexOfSourceRef)
            val _tmpSentencesRef: String
            _tmpSentencesRef = _cursor.getString(_cursorIndexOfSentencesRef)
            val _tmpSentenceCount: Int
            _tmpSentenceCount = _cursor.getInt(_cursorIndexOfSentenceCount)
            val _tmpSentenceIndex: Int
            _tmpSentenceIndex = _cursor.getInt(_cursorIndexOfSentenceIndex)
            val _tmpPositionMs: Long
            _tmpPositionMs = _cursor.getLong(_cursorIndexOfPositionMs)
            val _tmpQueuePosition: Int
            _tmpQueuePosition = _cursor.getInt(_cursorIndexOfQueuePosition)
            _result = QueueItemEntity(_tmpId,_tmpTitle,_tmpKind,_tmpSourceRef,_tmpSentencesRef,_tmpSentenceCount,_tmpSentenceIndex,_tmpPositionMs,_tmpQueuePosition)
          } else {
            _result = null
          }
          return _result
        } finally {
          _cursor.close()
          _statement.release()
        }
      }
    })
  }

  /**
   * Returns the inherited remove's Boolean, computed inside one transaction so its steps are
   * applied together or not at all.
   */
  public override suspend fun remove(itemId: String): Boolean {
    return __db.withTransaction {
        super@PlaybackQueueDao_Impl.remove(itemId)
    }
  }

  /**
   * The inherited reorder runs in one transaction, so a failure partway leaves the stored
   * positions as they were before.
   */
  public override suspend fun reorder(fromIndex: Int, toIndex: Int): Boolean {
    return __db.withTransaction {
        super@PlaybackQueueDao_Impl.reorder(fromIndex, toIndex)
    }
  }

  /**
   * Whatever the inherited replace writes, such as deletes followed by inserts, becomes visible to
   * observers only as one committed change.
   */
  public override suspend fun replace(queue: List<QueueItemEntity>) {
    __db.withTransaction {
        super@PlaybackQueueDao_Impl.replace(queue)
    }
  }

  /**
   * Room asks this list for converters the database builder must supply. It is empty because
   * QueueTypeConverters is constructed directly in a field above.
   */
  public companion object {
    @JvmStatic
    public fun getRequiredConverters(): List<Class<*>> = emptyList()
  }
}
