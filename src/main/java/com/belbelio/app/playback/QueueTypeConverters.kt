/*
 * Stores PlaybackKind by constant name; valueOf throws on unknown names, so renaming a constant
 * breaks reading stored rows.
 */
package com.belbelio.app.playback

import androidx.room.TypeConverter

public class QueueTypeConverters {
  @TypeConverter
  public fun playbackKindToString(kind: PlaybackKind): String = kind.name

  @TypeConverter
  public fun stringToPlaybackKind(value: String): PlaybackKind = PlaybackKind.valueOf(value)
}
