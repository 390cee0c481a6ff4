/*
 * Keeps bookmark metadata as JSON strings in private SharedPreferences, keyed by bookmark id, and
 * keeps the bookmark text in BookmarkContentFiles. Every save, delete and clear writes to both
 * stores and then calls refreshBookmarks, which rebuilds the in-memory list published through a
 * StateFlow. Listed bookmarks never carry text, and getBookmark and loadText read it from the
 * content files on demand.
 */
package com.belbelio.app.data.repository

import android.content.Context
import android.content.SharedPreferences
import com.belbelio.app.domain.model.Bookmark
import com.belbelio.app.domain.repository.BookmarkRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import timber.log.Timber
import java.io.File

class BookmarkRepositoryImpl(
    context: Context
) : BookmarkRepository {
    
    private val prefs: SharedPreferences = 
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }
    private val contentDir = File(context.filesDir, "bookmark_content").apply { mkdirs() }
    private val contentFiles = BookmarkContentFiles(contentDir)

    /**
     * Replaced whole by refreshBookmarks, and getAllBookmarks exposes it read-only.
     */
    private val _bookmarksFlow = MutableStateFlow<List<Bookmark>>(emptyList())
    
    init {
        refreshBookmarks()
    }

    private fun refreshBookmarks() {
        try {
            // Every prefs entry is treated as a bookmark record; non-string values are dropped,
            // and a record that fails to decode or migrate is logged and skipped instead of
            // failing the whole load.
            val bookmarks = prefs.all.values.mapNotNull { value ->
                try {
                    (value as? String)?.let {
                        val bookmark = json.decodeFromString<SerializableBookmark>(it).toBookmark()
                        // Older records kept the text inline; move it into the content files.
                        bookmark.textContent?.let { legacyText ->
                            if (legacyText.length <= BookmarkContentFiles.MAX_CONTENT_CHARS &&
                                contentFiles.read(bookmark.id) == null
                            ) {
                                contentFiles.write(bookmark.id, legacyText)
                            }
                            prefs.edit().putString(
                                bookmark.id,
                                json.encodeToString(bookmark.copy(textContent = null).toSerializable()),
                            ).apply()
                        }
                        bookmark.copy(textContent = null)
                    }
                } catch (e: Exception) {
                    Timber.w("Corrupt bookmark record ignored")
                    null
                }
            }.sortedByDescending(Bookmark::updatedAt)
            // Example: with 503 records, the 500 with the newest updatedAt stay, and the 3 oldest
            // lose both their prefs entry and their content file.
            val visible = bookmarks.take(MAX_BOOKMARKS)
            // Bookmarks beyond the limit are removed for good.
            bookmarks.drop(MAX_BOOKMARKS).forEach { removed ->
                prefs.edit().remove(removed.id).apply()
                contentFiles.delete(removed.id)
            }
            _bookmarksFlow.value = visible
            Timber.d("Loaded %d bookmarks", visible.size)
        } catch (e: Exception) {
            Timber.e("Bookmarks could not be loaded")
            _bookmarksFlow.value = emptyList()
        }
    }
    
    override fun getAllBookmarks(): Flow<List<Bookmark>> = 
        _bookmarksFlow.asStateFlow()

    override suspend fun getBookmark(id: String): Bookmark? = 
        try {
            // Returns null when no record has this id; a decode failure is logged and also yields
            // null.
            prefs.getString(id, null)?.let { jsonString ->
                json.decodeFromString<SerializableBookmark>(jsonString)
                    .toBookmark()
                    .copy(textContent = loadText(id))
            }
        } catch (e: Exception) {
            Timber.e("Bookmark record could not be read")
            null
        }
    
    override suspend fun saveBookmark(bookmark: Bookmark) {
        try {
            // A title needs a non-blank character and at most 200 characters, and a note at most
            // 2,000; a failed check throws IllegalArgumentException, which is logged and rethrown.
            require(bookmark.title.trim().isNotEmpty() && bookmark.title.length <= MAX_TITLE_CHARS)
            require(bookmark.note.length <= MAX_NOTE_CHARS)
            // Text is written before the record, and a null textContent leaves any existing
            // content file untouched.
            bookmark.textContent?.let { contentFiles.write(bookmark.id, it) }
            val jsonString = json.encodeToString(bookmark.copy(textContent = null).toSerializable())
            prefs.edit().putString(bookmark.id, jsonString).apply()
            Timber.d("Bookmark saved")
            refreshBookmarks()
        } catch (e: Exception) {
            Timber.e("Bookmark could not be saved")
            throw e
        }
    }
    
    override suspend fun deleteBookmark(id: String) {
        try {
            prefs.edit().remove(id).apply()
            contentFiles.delete(id)
            Timber.d("Bookmark deleted")
            refreshBookmarks()
        } catch (e: Exception) {
            Timber.e("Bookmark could not be deleted")
            throw e
        }
    }
    
    override suspend fun loadText(id: String): String? =
        contentFiles.read(id)
    
    override suspend fun clearAllBookmarks() {
        try {
            prefs.edit().clear().apply()
            contentFiles.clear()
            Timber.d("All bookmarks cleared")
            refreshBookmarks()
        } catch (e: Exception) {
            Timber.e("Bookmarks could not be cleared")
            throw e
        }
    }

    companion object {
        private const val PREFS_NAME = "clean_bookmarks"
        private const val MAX_BOOKMARKS = 500
        private const val MAX_TITLE_CHARS = 200
        private const val MAX_NOTE_CHARS = 2_000
    }
}
