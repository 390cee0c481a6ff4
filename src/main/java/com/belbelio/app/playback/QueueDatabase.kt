/*
 * Defines the Room database for the playback queue table, with one shared instance and the
 * migrations from schema 1 to 3. The 1→2 migration rebuilds the table so queue positions become
 * distinct and gain a unique index. The 2→3 migration moves TTS source text and sentence lists
 * into QueueContentStore, keeps AUDIO sources in the row, and recreates the table with reference
 * columns. Obtain the database through get, because that is where both migrations are registered.
 */
package com.belbelio.app.playback

import android.content.Context
import android.database.Cursor
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import kotlinx.serialization.json.Json

/**
 * Version 3 is the end of the migration chain registered in get, so opening an older file runs 1→2
 * and then 2→3.
 */
@Database(
    entities = [QueueItemEntity::class],
    version = 3,
    exportSchema = false,
)
abstract class QueueDatabase : RoomDatabase() {
    abstract fun queueDao(): PlaybackQueueDao

    companion object {
        const val FILE_NAME = "voca_queue.db"
        /**
         * Room checks the migrated table against QueueItemEntity, so this must match it.
         */
        internal val CREATE_V3 =
            """
            CREATE TABLE IF NOT EXISTS playback_queue (
                `id` TEXT NOT NULL,
                `title` TEXT NOT NULL,
                `kind` TEXT NOT NULL,
                `sourceRef` TEXT NOT NULL,
                `sentencesRef` TEXT NOT NULL,
                `sentenceCount` INTEGER NOT NULL,
                `sentenceIndex` INTEGER NOT NULL,
                `positionMs` INTEGER NOT NULL,
                `queuePosition` INTEGER NOT NULL,
                PRIMARY KEY(`id`)
            )
            """.trimIndent()

        /**
         * Volatile lets the unlocked first check in get see an instance published by another
         * thread.
         */
        @Volatile
        private var instance: QueueDatabase? = null

        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE TABLE IF NOT EXISTS playback_queue_new (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `kind` TEXT NOT NULL, `source` TEXT NOT NULL, `sentencesJson` TEXT NOT NULL, `sentenceIndex` INTEGER NOT NULL, `positionMs` INTEGER NOT NULL, `queuePosition` INTEGER NOT NULL, PRIMARY KEY(`id`))")
                // Renumber queuePosition as the row's rank by (queuePosition, id), so positions
                // become distinct before the unique index is created.
                db.execSQL(
                    """
                    INSERT INTO playback_queue_new
                    SELECT old.id, old.title, old.kind, old.source, old.sentencesJson,
                           old.sentenceIndex, old.positionMs,
                           (SELECT COUNT(*) FROM playback_queue AS preceding
                            WHERE preceding.queuePosition < old.queuePosition
                               OR (preceding.queuePosition = old.queuePosition
                                   AND preceding.id < old.id))
                    FROM playback_queue AS old
                    """.trimIndent(),
                )
                // The old table is dropped before the rename because the new name must be free.
                db.execSQL("DROP TABLE playback_queue")
                db.execSQL("ALTER TABLE playback_queue_new RENAME TO playback_queue")
                // The unique index is created only after renumbering, since duplicate positions
                // left in the table would make this statement fail.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_playback_queue_queuePosition ON playback_queue (queuePosition)")
            }
        }

        /**
         * Double-checked locking: the unlocked read is the fast path, and the second check inside
         * synchronized lets only one caller build the database. applicationContext keeps the
         * singleton from holding a shorter-lived context.
         */
        fun get(context: Context): QueueDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(
                context.applicationContext,
                QueueDatabase::class.java,
                FILE_NAME,
            ).addMigrations(MIGRATION_1_2, migration2To3(QueueContentStore(context.applicationContext)))
                .build()
                .also { instance = it }
        }

        fun migration2To3(contentStore: QueueContentStore) =
            object : Migration(2, 3) {
                // A NULL column reads as an empty string instead of null.
                private fun Cursor.str(index: Int) = getString(index).orEmpty()

                // substr offsets start at 1, and each query returns at most 262144 characters. A
                // 600000-character value takes chunks from offsets 1, 262145 and 524289; the last
                // chunk has 75712 characters, which is short, so the loop ends. A missing row or
                // an exact multiple of the chunk size ends on an empty read.
                private fun SupportSQLiteDatabase.readLegacyText(id: String, column: String): String {
                    val chunkSize = 256 * 1024
                    val text = StringBuilder()
                    var offset = 1
                    while (true) {
                        val read = query(
                            "SELECT substr($column, ?, ?) FROM playback_queue WHERE id = ?",
                            arrayOf<Any>(offset, chunkSize, id),
                        ).use { if (it.moveToFirst()) it.str(0) else "" }
                        text.append(read)
                        if (read.length < chunkSize) return text.toString()
                        offset += chunkSize
                    }
                }

                override fun migrate(db: SupportSQLiteDatabase) {
                    data class Legacy(val id: String, val title: String, val kind: String, val sentenceIndex: Int, val positionMs: Long, val queuePosition: Int)

                    // Large text columns are read in substr chunks, so no single cursor row holds a whole value.
                    val rows = db.query("SELECT id,title,kind,sentenceIndex,positionMs,queuePosition FROM playback_queue ORDER BY queuePosition,id").use {
                        buildList {
                            while (it.moveToNext()) add(Legacy(it.getString(0), it.getString(1), it.getString(2), it.getInt(3), it.getLong(4), it.getInt(5)))
                        }
                    }
                    // TTS content is copied into the store before the table is dropped, since the
                    // legacy columns cannot be read afterwards.
                    rows.filter { it.kind == "TTS" }.forEach { row ->
                        val source = db.readLegacyText(row.id, "source")
                        val sentencesJson = db.readLegacyText(row.id, "sentencesJson")
                        contentStore.writeSource(row.id, source)
                        // Malformed or empty JSON is stored as an empty sentence list, which gives
                        // that row a sentenceCount of 0.
                        contentStore.writeSentences(row.id, runCatching { Json.decodeFromString<List<String>>(sentencesJson) }.getOrDefault(emptyList()))
                    }
                    // AUDIO sources are captured now for the reinsert after the drop. Rows of any
                    // other kind get an empty sourceRef.
                    val audioSources = rows.filter { it.kind == "AUDIO" }.associate { it.id to db.readLegacyText(it.id, "source") }
                    db.execSQL("DROP TABLE playback_queue")
                    db.execSQL(CREATE_V3)
                    // The values follow CREATE_V3's column order. For TTS rows, sourceRef and
                    // sentencesRef both hold the row id used as the store key, and sentenceCount
                    // is read back from the store.
                    rows.forEach { row ->
                        val tts = row.kind == "TTS"
                        db.execSQL(
                            "INSERT INTO playback_queue VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                            arrayOf(
                                row.id,
                                row.title,
                                row.kind,
                                if (tts) row.id else audioSources[row.id].orEmpty(),
                                if (tts) row.id else "",
                                if (tts) contentStore.readSentences(row.id).size else 0,
                                row.sentenceIndex,
                                row.positionMs,
                                row.queuePosition,
                            ),
                        )
                    }
                    // Dropping the table also dropped its index, so the index is created again
                    // here.
                    db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_playback_queue_queuePosition ON playback_queue (queuePosition)")
                }
            }
    }
}

/**
 * True only for a TTS item with a loaded payload that is either new or missing its stored payload.
 * For example, a TTS item whose id is already in existingIds and whose payload is present returns
 * false.
 */
fun queuePayloadNeedsWrite(item: PlaybackItem, existingIds: Set<String>, payloadPresent: Boolean) = item.kind == PlaybackKind.TTS && item.payloadLoaded && (item.id !in existingIds || !payloadPresent)
