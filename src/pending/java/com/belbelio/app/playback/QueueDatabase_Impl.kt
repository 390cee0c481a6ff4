package com.belbelio.app.playback

import D5.s_2
import U5.l_2
import Y2.a_2
import Y2.b_2
import Z2.g_2
import androidx.room.h_2
import androidx.room.n_2
import androidx.room.v_2
import androidx.room.w_2

/**
 * Opens voca_queue.db with the single playback_queue table and checks on every open that the table
 * on disk matches QueueItemEntity.
 */
public class QueueDatabase_Impl : QueueDatabase() {
  /**
   * Created on first use by queueDao(); Kotlin's default lazy is synchronized, so all callers
   * share one instance.
   */
  private val _playbackQueueDao: Lazy<PlaybackQueueDao> = lazy {
    PlaybackQueueDao_Impl(this)
  }

  override fun createOpenHelper(config: h_2): b_2 {
    val _openCallback: s_2 = s_2(config, object : v_2(3) {
      override fun createAllTables(db: a_2) {
        // Every column is NOT NULL, and kind is TEXT because PlaybackKind is stored by constant
        // name.
        db.n("CREATE TABLE IF NOT EXISTS `playback_queue` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `kind` TEXT NOT NULL, `sourceRef` TEXT NOT NULL, `sentencesRef` TEXT NOT NULL, `sentenceCount` INTEGER NOT NULL, `sentenceIndex` INTEGER NOT NULL, `positionMs` INTEGER NOT NULL, `queuePosition` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // No two rows may share a queuePosition; a write giving a second row an existing position
        // violates this index.
        db.n("CREATE UNIQUE INDEX IF NOT EXISTS `index_playback_queue_queuePosition` ON `playback_queue` (`queuePosition`)")
        db.n("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // The stored hash identifies this exact schema, so it has to change whenever the CREATE
        // statements above change.
        db.n("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '6d674a0ea944c2f6c1929505a0918d09')")
      }

      override fun dropAllTables(db: a_2) {
        // Only playback_queue is dropped; registered callbacks are told afterwards so they can
        // react to the lost data.
        db.n("DROP TABLE IF EXISTS `playback_queue`")
        val _callbacks = mCallbacks
        if (_callbacks != null) {
          for (_callback in _callbacks) {
            _callback.onDestructiveMigration(db)
          }
        }
      }

      public override fun onCreate(db: a_2) {
        val _callbacks = mCallbacks
        if (_callbacks != null) {
          for (_callback in _callbacks) {
            _callback.onCreate(db)
          }
        }
      }

      public override fun onOpen(db: a_2) {
        // Set before the invalidation tracker and callbacks run, so both see the opened database.
        mDatabase = db
        internalInitInvalidationTracker(db)
        val _callbacks = mCallbacks
        if (_callbacks != null) {
          for (_callback in _callbacks) {
            _callback.onOpen(db)
          }
        }
      }

      public override fun onPreMigrate(db: a_2) {
        // Drop leftover FTS content sync triggers before migrating.
        val existingTriggers = buildList<String> {
          // Names are collected and the cursor closed first, so no trigger is dropped while
          // sqlite_master is still being read.
          db.a0("SELECT name FROM sqlite_master WHERE type = 'trigger'").use { cursor ->
            while (cursor.moveToNext()) {
              add(cursor.getString(0))
            }
          }
        }
        for (triggerName: String in existingTriggers) {
          if (triggerName.startsWith("room_fts_content_sync_")) {
            db.n("DROP TRIGGER IF EXISTS " + triggerName)
          }
        }
      }

      public override fun onPostMigrate(db: a_2) {
      }

      public override fun onValidateSchema(db: a_2): w_2 {
        val _columnsPlaybackQueue: MutableMap<String, W2.a_2> = HashMap<String, W2.a_2>(9)
        // The first argument is the primary-key position as table_info reports it: 1 for id, 0 for
        // every other column.
        _columnsPlaybackQueue.put("id", W2.a_2(1, 1, "id", "TEXT", null, true))
        _columnsPlaybackQueue.put("title", W2.a_2(0, 1, "title", "TEXT", null, true))
        _columnsPlaybackQueue.put("kind", W2.a_2(0, 1, "kind", "TEXT", null, true))
        _columnsPlaybackQueue.put("sourceRef", W2.a_2(0, 1, "sourceRef", "TEXT", null, true))
        _columnsPlaybackQueue.put("sentencesRef", W2.a_2(0, 1, "sentencesRef", "TEXT", null, true))
        _columnsPlaybackQueue.put("sentenceCount", W2.a_2(0, 1, "sentenceCount", "INTEGER", null, true))
        _columnsPlaybackQueue.put("sentenceIndex", W2.a_2(0, 1, "sentenceIndex", "INTEGER", null, true))
        _columnsPlaybackQueue.put("positionMs", W2.a_2(0, 1, "positionMs", "INTEGER", null, true))
        _columnsPlaybackQueue.put("queuePosition", W2.a_2(0, 1, "queuePosition", "INTEGER", null, true))
        val _foreignKeysPlaybackQueue: MutableSet<W2.b_2> = HashSet<W2.b_2>(0)
        val _indicesPlaybackQueue: MutableSet<W2.d_2> = HashSet<W2.d_2>(1)
        _indicesPlaybackQueue.add(W2.d_2("index_playback_queue_queuePosition", true, listOf("queuePosition"), listOf("ASC")))
        val _infoPlaybackQueue: W2.e_2 = W2.e_2(_columnsPlaybackQueue, _foreignKeysPlaybackQueue, _indicesPlaybackQueue)

        // Read the columns of the table as it exists on disk.
        val _existingColumns: Map<String, W2.a_2> = db.a0("PRAGMA table_info(`playback_queue`)").use { cursor ->
          if (cursor.columnCount <= 0) {
            // A table_info result with no columns means the table does not exist, which gives an
            // empty column map.
            emptyMap()
          } else {
            val nameColumnIndex = cursor.getColumnIndex("name")
            val typeColumnIndex = cursor.getColumnIndex("type")
            val notNullColumnIndex = cursor.getColumnIndex("notnull")
            val pkColumnIndex = cursor.getColumnIndex("pk")
            val defaultValueColumnIndex = cursor.getColumnIndex("dflt_value")
            buildMap<String, W2.a_2> {
              while (cursor.moveToNext()) {
                val name: String = cursor.getString(nameColumnIndex)
                val type: String = cursor.getString(typeColumnIndex)
                val notNull = cursor.getInt(notNullColumnIndex) != 0
                val primaryKeyPosition = cursor.getInt(pkColumnIndex)
                // NULL when the column has no default, matching the null default expected above.
                val defaultValue = cursor.getString(defaultValueColumnIndex)
                put(name, W2.a_2(primaryKeyPosition, 2, name, type, defaultValue, notNull))
              }
            }
          }
        }

        val _existingForeignKeys: Set<W2.b_2> = db.a0("PRAGMA foreign_key_list(`playback_queue`)").use { cursor ->
          val idColumnIndex = cursor.getColumnIndex("id")
          val seqColumnIndex = cursor.getColumnIndex("seq")
          val tableColumnIndex = cursor.getColumnIndex("table")
          val onDeleteColumnIndex = cursor.getColumnIndex("on_delete")
          val onUpdateColumnIndex = cursor.getColumnIndex("on_update")
          val columnMappings = l_2.C(cursor)
          // The mappings were read from the same cursor, so rewind it.
          cursor.moveToPosition(-1)
          buildSet<W2.b_2> {
            while (cursor.moveToNext()) {
              // Only the first row of each foreign key starts a new entry.
              if (cursor.getInt(seqColumnIndex) != 0) {
                continue
              }
              val id = cursor.getInt(idColumnIndex)
              val myColumns = ArrayList<String>()
              val referenceColumns = ArrayList<String>()
              // All column pairs sharing this id are gathered, so a composite key keeps its
              // columns paired in order.
              for (mapping in columnMappings.filter { it.n == id }) {
                myColumns.add(mapping.p)
                referenceColumns.add(mapping.q)
              }
              val table: String = cursor.getString(tableColumnIndex)
              val onDelete: String = cursor.getString(onDeleteColumnIndex)
              val onUpdate: String = cursor.getString(onUpdateColumnIndex)
              add(W2.b_2(table, onDelete, onUpdate, myColumns, referenceColumns))
            }
          }
        }

        val _existingIndices: Set<W2.d_2>? = db.a0("PRAGMA index_list(`playback_queue`)").use { cursor ->
          val nameColumnIndex = cursor.getColumnIndex("name")
          val originColumnIndex = cursor.getColumnIndex("origin")
          val uniqueColumnIndex = cursor.getColumnIndex("unique")
          // If index_list lacks any of these columns, the whole index set is null rather than
          // partial.
          if (nameColumnIndex == -1 || originColumnIndex == -1 || uniqueColumnIndex == -1) {
            return@use null
          }
          buildSet<W2.d_2> {
            while (cursor.moveToNext()) {
              // Only indices created with CREATE INDEX are compared.
              if ("c" != cursor.getString(originColumnIndex)) {
                continue
              }
              val name: String = cursor.getString(nameColumnIndex)
              val unique = cursor.getInt(uniqueColumnIndex) == 1
              // A single unreadable index also makes the whole set null.
              val index = l_2.D(db, name, unique) ?: return@use null
              add(index)
            }
          }
        }

        val _existingPlaybackQueue: W2.e_2 = W2.e_2(_existingColumns, _existingForeignKeys, _existingIndices)
        if (!_infoPlaybackQueue.equals(_existingPlaybackQueue)) {
          // The message names the table and entity and prints both shapes so the differing part
          // can be found.
          return w_2("playback_queue(com.belbelio.app.playback.QueueItemEntity).\n" +
                  " Expected:\n" + _infoPlaybackQueue + "\n" +
                  " Found:\n" + _existingPlaybackQueue, false)
        }
        return w_2(null, true)
      }
    })
    val _sqliteConfig: b_2 = g_2(config.a, "voca_queue.db", _openCallback)
    return _sqliteConfig
  }

  public override fun createInvalidationTracker(): n_2 {
    val _shadowTablesMap: MutableMap<String, String> = HashMap<String, String>(0)
    val _viewTables: MutableMap<String, Set<String>> = HashMap<String, Set<String>>(0)
    return n_2(this, _shadowTablesMap, _viewTables, "playback_queue")
  }

  public override fun clearAllTables() {
    // Deleting, checkpointing and vacuuming block, so this must run off the main thread.
    super.assertNotMainThread()
    val _db: a_2 = (openHelper as g_2).a()
    try {
      super.beginTransaction()
      _db.n("DELETE FROM `playback_queue`")
      super.setTransactionSuccessful()
    } finally {
      // In finally so the transaction is always ended, even if the delete throws, before VACUUM,
      // which SQLite refuses inside a transaction.
      super.endTransaction()
      _db.a0("PRAGMA wal_checkpoint(FULL)").close()
      if (!_db.E()) {
        _db.n("VACUUM")
      }
    }
  }

  public override fun getRequiredTypeConverters(): Map<Class<*>, List<Class<*>>> {
    val _typeConvertersMap: MutableMap<Class<*>, List<Class<*>>> = HashMap<Class<*>, List<Class<*>>>()
    _typeConvertersMap.put(PlaybackQueueDao::class.java, PlaybackQueueDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecs(): Set<Class<Any>> {
    val _autoMigrationSpecsSet: MutableSet<Class<Any>> = HashSet<Class<Any>>()
    return _autoMigrationSpecsSet
  }

  public override fun getAutoMigrations(autoMigrationSpecs: Map<Class<Any>, Any>): List<V2.a_2> {
    val _autoMigrations: MutableList<V2.a_2> = ArrayList<V2.a_2>()
    return _autoMigrations
  }

  public override fun queueDao(): PlaybackQueueDao = _playbackQueueDao.value
}
