/*
 * Persists queue position and playback settings as a JSON snapshot in private shared preferences,
 * and keeps the editable source text sealed by a PayloadCipher in a file under the app's files
 * directory. Restore prefers the newer snapshot key and falls back to the older full-state key.
 * Either way, it filters the queue through isRestorable, drops repeated ids and hands the result
 * to RestoredPlaybackState.reconcile. Editable source still held in the older plain preference is
 * moved into the sealed file the first time it is read.
 */
package com.belbelio.app.playback

import android.content.Context
import android.net.Uri
import com.belbelio.app.data.security.PayloadCipher
import com.belbelio.app.data.security.openStored
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.io.File

class PlaybackStateStore(context: Context, private val cipher: PayloadCipher = PayloadCipher.forDevice()) {
    private val appContext = context.applicationContext
    private val preferences = context.getSharedPreferences("media3_playback", Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }
    private val editableSourceFile = File(appContext.filesDir, "editable_source.txt")

    /**
     * TTS items count as restorable when loaded with a non-blank source and at least one non-blank
     * sentence, or when unloaded with a positive playable sentence count. Other items need an
     * http(s) source, a content URI that opens for reading, or a file path naming an existing
     * regular file.
     */
    private fun isRestorable(item: PlaybackItem): Boolean {
        if (item.id.isBlank()) return false
        if (item.kind == PlaybackKind.TTS) {
            return if (item.payloadLoaded) {
                item.source.isNotBlank() && item.sentences.any(String::isNotBlank)
            } else item.playableSentenceCount > 0
        }
        if (item.source.isBlank()) return false
        val uri = runCatching { Uri.parse(item.source) }.getOrNull() ?: return false
        return when (uri.scheme?.lowercase()) {
            "http", "https" -> true
            "content" -> runCatching {
                // Opening and closing a descriptor tests that the provider still grants read
                // access; any exception counts as not restorable.
                appContext.contentResolver.openAssetFileDescriptor(uri, "r")?.use { true } ?: false
            }.getOrDefault(false)
            "file" -> uri.path?.let { File(it).isFile } == true
            else -> false
        }
    }

    fun restore(durableQueue: List<PlaybackItem>? = null): PlaybackQueueState {
        // A snapshot holds no items, so the queue comes only from durableQueue; a decode failure
        // yields an empty state without trying the older key.
        preferences.getString(KEY_SNAPSHOT, null)?.let { value ->
            val prepared = runCatching {
                val snapshot = json.decodeFromString<PlaybackStateSnapshot>(value)
                val queue = (durableQueue ?: emptyList()).filter(::isRestorable).distinctBy(PlaybackItem::id)
                RestoredPlaybackState.reconcile(snapshot, queue)
            }.getOrElse { PlaybackQueueState() }
            return prepared
        }
        val value = preferences.getString(KEY_STATE, null) ?: return RestoredPlaybackState.reconcile(
            PlaybackQueueState(),
            (durableQueue ?: emptyList()).filter(::isRestorable).distinctBy(PlaybackItem::id)
        )
        return runCatching {
            val state = json.decodeFromString<PlaybackQueueState>(value)
            // Under the older key the stored queue is used only when no durable queue is passed
            // in.
            val queue = (durableQueue ?: state.queue).filter(::isRestorable).distinctBy(PlaybackItem::id)
            RestoredPlaybackState.reconcile(state, queue)
        }.getOrElse { PlaybackQueueState() }
    }

    fun restoreEditableSource(): String {
        // When the file is absent or openStored yields null, the legacy preference is read
        // instead. Truncating it to MAX_SOURCE_CHARS lets saveEditableSource's size check pass
        // during migration.
        val encrypted = editableSourceFile.takeIf(File::isFile)?.let { cipher.openStored(it.readBytes()) }
        return encrypted?.take(QueueContentLimits.MAX_SOURCE_CHARS)
            ?: preferences.getString(KEY_EDITABLE_SOURCE, "").orEmpty().take(QueueContentLimits.MAX_SOURCE_CHARS).also { legacy ->
                if (legacy.isNotEmpty()) saveEditableSource(legacy)
            }
    }

    fun save(state: PlaybackQueueState) {
        // Only the active item's id and content revision are kept, not the items, so restoring
        // depends on the durable queue.
        val snapshot = PlaybackStateSnapshot(
            activeItemId = state.currentItem?.id,
            activeContentRevision = state.currentItem?.let(ContentRevision::forItem).orEmpty(),
            itemIndex = state.itemIndex,
            sentenceIndex = state.sentenceIndex,
            positionMs = state.positionMs,
            speed = state.speed,
            autoAdvance = state.autoAdvance,
            autoRemoveCompleted = state.autoRemoveCompleted,
            defaultVoice = state.defaultVoice,
            sleepTimer = state.sleepTimer,
        )
        preferences.edit().putString(KEY_SNAPSHOT, json.encodeToString(snapshot)).apply()
    }

    fun saveEditableSource(text: String) {
        // Oversized text throws before anything is written.
        QueueContentLimits.requireSource(text)
        writeAtomic(editableSourceFile, text)
        // Dropping the legacy key stops restoreEditableSource from migrating stale text again.
        preferences.edit().remove(KEY_EDITABLE_SOURCE).apply()
    }

    /** Writes the sealed content to a temporary file and renames it over the target, writing directly if the rename fails. */
    private fun writeAtomic(target: File, content: String) {
        val temporary = File(target.parentFile, target.name + ".tmp")
        val bytes = cipher.seal(content)
        temporary.writeBytes(bytes)
        if (!temporary.renameTo(target)) {
            target.writeBytes(bytes)
            temporary.delete()
        }
    }

    private companion object {
        const val KEY_STATE = "queue_state_v1"
        const val KEY_SNAPSHOT = "queue_snapshot_v2"
        const val KEY_EDITABLE_SOURCE = "editable_source_v1"
    }
}
