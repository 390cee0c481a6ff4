/*
 * Builds one Media3 MediaItem for each queued item, in queue order. Each item gets a fixed artist,
 * a media type chosen by its kind, and a URI. For a TTS item the URI is a "voca-tts:" scheme keyed
 * by the item id; for any other item it is the item's source. Artwork goes only on the item at
 * state.itemIndex.
 */
package com.belbelio.app.playback

import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata

object PlaybackMediaItems {
    fun from(state: PlaybackQueueState, accentArgb: Int): List<MediaItem> = state.queue.mapIndexed { index, item ->
        val metadata = MediaMetadata.Builder()
            .setArtist("Voca")
            .setTitle(item.title)
            .setMediaType(
                if (item.kind == PlaybackKind.TTS) {
                    MediaMetadata.MEDIA_TYPE_AUDIO_BOOK
                } else {
                    MediaMetadata.MEDIA_TYPE_MUSIC
                }
            )
            .apply {
                // The index comes from mapIndexed, so it matches the queue position.
                if (index == state.itemIndex) {
                    // Only the current item carries artwork.
                    setArtworkData(VocaArtwork.badge(accentArgb), MediaMetadata.PICTURE_TYPE_FRONT_COVER)
                }
            }
            .build()
        MediaItem.Builder()
            .setMediaId(item.id)
            .setUri(if (item.kind == PlaybackKind.TTS) "voca-tts:${item.id}" else item.source)
            .setMediaMetadata(metadata)
            .build()
    }
}
