/*
 * Room database for the single playback_queue table, kept in voca_queue.db at schema version 3.
 * createOpenHelper wraps a RoomOpenHelper delegate that creates, drops, pre-migrates and validates
 * the table, then hands the built configuration to the configured SQLite helper factory. On open
 * it stores the database handle and starts the invalidation tracker before user callbacks run, so
 * observers of playback_queue see later writes. The DAO is built once, lazily, and shared through
 * queueDao. clearAllTables empties the table in a transaction and then compacts the file.
 */
package com.belbelio.app.playback

import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomOpenHelper
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper

public class QueueDatabase_Impl : QueueDatabase() {
  /**
   * Lazy, so the DAO is built on the first queueDao call and the same instance is reused for the
   * life of this database object.
   */
  private val _playbackQueueDao: Lazy<PlaybackQueueDao> = lazy {
    PlaybackQueueDao_Impl(this)
  }

  override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
    // Version 3 is compared by Room with the version stored in the file to decide whether
    // migrations run before the open completes.
    val _openCallback: RoomOpenHelper = RoomOpenHelper(config, object : RoomOpenHelper.Delegate(3) {
      override fun createAllTables(db: SupportSQLiteDatabase) {
        // Column names, types and nullability must stay in step with QueueItemEntity and with the
        // expectations in onValidateSchema, or validation fails on the next open.
        db.execSQL("CREATE TABLE IF NOT EXISTS `playback_queue` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `kind` TEXT NOT NULL, `sourceRef` TEXT NOT NULL, `sentencesRef` TEXT NOT NULL, `sentenceCount` INTEGER NOT NULL, `sentenceIndex` INTEGER NOT NULL, `positionMs` INTEGER NOT NULL, `queuePosition` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_playback_queue_queuePosition` ON `playback_queue` (`queuePosition`)")
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Room reads this identity hash back on open and compares it with the hash passed to
        // RoomOpenHelper below; a mismatch stops the open.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '6d674a0ea944c2f6c1929505a0918d09')")
      }

      // Runs on destructive migration; registered callbacks are notified only after the table is
      // gone.
      override fun dropAllTables(db: SupportSQLiteDatabase) {
        db.execSQL("DROP TABLE IF EXISTS `playback_queue`")
        val _callbacks = mCallbacks
        if (_callbacks != null) {
          for (_callback in _callbacks) {
            _callback.onDestructiveMigration(db)
          }
        }
      }

      public override fun onCreate(db: SupportSQLiteDatabase) {
        val _callbacks = mCallbacks
        if (_callbacks != null) {
          for (_callback in _callbacks) {
            _callback.onCreate(db)
          }
        }
      }

      public override fun onOpen(db: SupportSQLiteDatabase) {
        // The handle is stored and the tracker initialised before user onOpen callbacks, so those
        // callbacks can already query and observe through this database.
        mDatabase = db
        internalInitInvalidationTracker(db)
        val _callbacks = mCallbacks
        if (_callbacks != null) {
          for (_callback in _callbacks) {
            _callback.onOpen(db)
          }
        }
      }

      public override fun onPreMigrate(db: SupportSQLiteDatabase) {
        // Drop leftover FTS content sync triggers before migrating.
        val existingTriggers = buildList<String> {
          // Trigger names are collected in full first and dropped afterwards, so no DROP runs
          // while the cursor over sqlite_master is still open.
          db.query("SELECT name FROM sqlite_master WHERE type = 'trigger'").use { cursor ->
            while (cursor.moveToNext()) {
              add(cursor.getString(0))
            }
          }
        }
        for (triggerName: String in existingTriggers) {
          // Only triggers with this prefix are dropped; any other trigger in the file survives the
          // migration.
          if (triggerName.startsWith("room_fts_content_sync_")) {
            db.execSQL("DROP TRIGGER IF EXISTS " + triggerName)
          }
        }
      }

      public override fun onPostMigrate(db: SupportSQLiteDatabase) {
      }

      // A false result makes Room refuse the open, and the message lists the expected and found
      // table shapes side by side.
      public override fun onValidateSchema(db: SupportSQLiteDatabase): RoomOpenHelper.ValidationResult {
        val _columnsPlaybackQueue: MutableMap<String, TableInfo.Column> = HashMap<String, TableInfo.Column>(9)
        // The fourth argument is the primary-key position as table_info reports it: 1 for id, 0 for
        // every other column.
        _columnsPlaybackQueue.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaybackQueue.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaybackQueue.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaybackQueue.put("sourceRef", TableInfo.Column("sourceRef", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaybackQueue.put("sentencesRef", TableInfo.Column("sentencesRef", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaybackQueue.put("sentenceCount", TableInfo.Column("sentenceCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaybackQueue.put("sentenceIndex", TableInfo.Column("sentenceIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaybackQueue.put("positionMs", TableInfo.Column("positionMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaybackQueue.put("queuePosition", TableInfo.Column("queuePosition", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPlaybackQueue: MutableSet<TableInfo.ForeignKey> = HashSet<TableInfo.ForeignKey>(0)
        val _indicesPlaybackQueue: MutableSet<TableInfo.Index> = HashSet<TableInfo.Index>(1)
        // Must match the index created in createAllTables: name, uniqueness, the single column and
        // ASC order all take part in the comparison.
        _indicesPlaybackQueue.add(TableInfo.Index("index_playback_queue_queuePosition", true, listOf("queuePosition"), listOf("ASC")))
        val _infoPlaybackQueue: TableInfo = TableInfo("playback_queue", _columnsPlaybackQueue, _foreignKeysPlaybackQueue, _indicesPlaybackQueue)

        // Read the table as it exists on disk.
        val _existingPlaybackQueue: TableInfo = TableInfo.read(db, "playback_queue")
        if (!_infoPlaybackQueue.equals(_existingPlaybackQueue)) {
          return RoomOpenHelper.ValidationResult(false, "playback_queue(com.belbelio.app.playback.QueueItemEntity).\n" +
                  " Expected:\n" + _infoPlaybackQueue + "\n" +
                  " Found:\n" + _existingPlaybackQueue)
        }
        return RoomOpenHelper.ValidationResult(true, null)
      }
    }, "6d674a0ea944c2f6c1929505a0918d09", "")
    // The file name is fixed here; changing it opens a new empty database instead of the existing
    // queue.
    val _sqliteConfig: SupportSQLiteOpenHelper.Configuration = SupportSQLiteOpenHelper.Configuration.builder(config.context).name("voca_queue.db").callback(_openCallback).build()
    return config.sqliteOpenHelperFactory.create(_sqliteConfig)
  }

  public override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = HashMap<String, String>(0)
    val _viewTables: MutableMap<String, Set<String>> = HashMap<String, Set<String>>(0)
    // Only playback_queue is tracked; the empty maps mean there are no shadow tables or views to
    // resolve.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "playback_queue")
  }

  public override fun clearAllTables() {
    // Throws on the main thread, because the delete and the VACUUM below block on disk I/O.
    super.assertNotMainThread()
    val _db: SupportSQLiteDatabase = super.openHelper.writableDatabase
    try {
      super.beginTransaction()
      _db.execSQL("DELETE FROM `playback_queue`")
      super.setTransactionSuccessful()
    } finally {
      super.endTransaction()
      // Runs in finally, after the transaction has ended, to fold write-ahead log contents back
      // into the main file before compaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close()
      // SQLite cannot VACUUM inside a transaction, so compaction is skipped when the caller still
      // holds an outer one.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM")
      }
    }
  }

  public override fun getRequiredTypeConverters(): Map<Class<*>, List<Class<*>>> {
    val _typeConvertersMap: MutableMap<Class<*>, List<Class<*>>> = HashMap<Class<*>, List<Class<*>>>()
    // Room uses this map to check that each converter the DAO needs was supplied to the database
    // builder.
    _typeConvertersMap.put(PlaybackQueueDao::class.java, PlaybackQueueDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecs(): Set<Class<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<Class<out AutoMigrationSpec>> = HashSet<Class<out AutoMigrationSpec>>()
    // Empty, because no auto-migrations are declared; getAutoMigrations below returns an empty
    // list for the same reason.
    return _autoMigrationSpecsSet
  }

  public override fun getAutoMigrations(autoMigrationSpecs: Map<Class<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = ArrayList<Migration>()
    return _autoMigrations
  }

  public override fun queueDao(): PlaybackQueueDao = _playbackQueueDao.value
}
