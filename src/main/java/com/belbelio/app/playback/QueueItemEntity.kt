/*
 * One row per queued item with its saved sentence and millisecond progress; the unique index on
 * queuePosition means no two rows may share a position.
 */
package com.belbelio.app.playback

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "playback_queue", indices = [Index(value = ["queuePosition"], unique = true)])
public data class QueueItemEntity(
    @PrimaryKey val id: String,
    val title: String,
    val kind: PlaybackKind,
    val sourceRef: String,
    val sentencesRef: String,
    val sentenceCount: Int,
    val sentenceIndex: Int,
    val positionMs: Long,
    val queuePosition: Int
)
