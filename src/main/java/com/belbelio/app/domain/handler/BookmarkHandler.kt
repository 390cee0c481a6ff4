/*
 * Wraps a bookmark use case so callers can save, look up, update, list and delete reading
 * positions for three kinds of content, each tagged with a BookmarkType: PDFs by URI, text by its
 * content and web pages by URL. Most suspend methods move their work onto Dispatchers.IO with
 * withContext. The save and clear methods log a failure and return Result.failure, the lookups
 * return null instead, and deleteBookmark and loadText let exceptions reach the caller. For PDFs,
 * the content resolver is queried first to get the display name and size before saving.
 */
package com.belbelio.app.domain.handler

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.belbelio.app.domain.model.Bookmark
import com.belbelio.app.domain.model.BookmarkType
import com.belbelio.app.domain.usecase.BookmarkUseCase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

class BookmarkHandler(
    private val bookmarkUseCase: BookmarkUseCase,
    private val context: Context
) {

    /**
     * The file name and size come from getFileInfo before the save. A failed metadata read does
     * not stop the save, because getFileInfo returns nulls instead of throwing. pageNumber is
     * optional and passed through unchanged.
     */
    suspend fun savePdfBookmark(uri: Uri, sentenceIndex: Int, pageNumber: Int? = null) = withContext(Dispatchers.IO) {
        try {
            val (fileName, fileSize) = getFileInfo(uri)
            // The fallback only fills the display title; fileName keeps the null, so a
            // missing name stays distinguishable.
            val title = fileName ?: "Unnamed PDF"
            Timber.d("Saving PDF bookmark at sentence %d", sentenceIndex)
            bookmarkUseCase.saveBookmark(
                type = BookmarkType.PDF,
                title = title,
                sentenceIndex = sentenceIndex,
                pageNumber = pageNumber,
                uri = uri,
                fileName = fileName,
                fileSize = fileSize
            )
        } catch (e: Exception) {
            // Only a fixed message is logged, not the exception; the exception itself goes back to
            // the caller inside Result.failure.
            Timber.e("Failed to save PDF bookmark")
            Result.failure(e)
        }
    }

    /**
     * The full text is stored with the bookmark, and it is what getTextBookmark passes to find
     * that bookmark again.
     */
    suspend fun saveTextBookmark(textContent: String, title: String, sentenceIndex: Int) = withContext(Dispatchers.IO) {
        try {
            Timber.d("Saving text bookmark at sentence %d", sentenceIndex)
            bookmarkUseCase.saveBookmark(
                type = BookmarkType.TEXT,
                title = title,
                sentenceIndex = sentenceIndex,
                textContent = textContent
            )
        } catch (e: Exception) {
            Timber.e("Failed to save text bookmark")
            Result.failure(e)
        }
    }

    suspend fun saveWebBookmark(url: String, title: String, sentenceIndex: Int) = withContext(Dispatchers.IO) {
        try {
            Timber.d("Saving web bookmark at sentence %d", sentenceIndex)
            bookmarkUseCase.saveBookmark(
                type = BookmarkType.WEB,
                title = title,
                sentenceIndex = sentenceIndex,
                url = url
            )
        } catch (e: Exception) {
            Timber.e("Failed to save web bookmark")
            Result.failure(e)
        }
    }

    /**
     * A lookup error and a missing bookmark both return null, so callers cannot tell the two
     * apart.
     */
    suspend fun getPdfBookmark(uri: Uri): Bookmark? = withContext(Dispatchers.IO) {
        try {
            bookmarkUseCase.getBookmarkByContent(
                type = BookmarkType.PDF,
                uri = uri
            )
        } catch (e: Exception) {
            Timber.e("Failed to get PDF bookmark")
            null
        }
    }

    suspend fun getTextBookmark(textContent: String): Bookmark? = withContext(Dispatchers.IO) {
        try {
            bookmarkUseCase.getBookmarkByContent(
                type = BookmarkType.TEXT,
                textContent = textContent
            )
        } catch (e: Exception) {
            Timber.e("Failed to get text bookmark")
            null
        }
    }

    suspend fun getWebBookmark(url: String): Bookmark? = withContext(Dispatchers.IO) {
        try {
            bookmarkUseCase.getBookmarkByContent(
                type = BookmarkType.WEB,
                url = url
            )
        } catch (e: Exception) {
            Timber.e("Failed to get web bookmark")
            null
        }
    }

    /**
     * Calls updateBookmark rather than the use case's saveBookmark, then returns the same instance
     * it was given. runCatching turns any throwable into Result.failure.
     */
    suspend fun saveBookmark(bookmark: Bookmark): Result<Bookmark> = withContext(Dispatchers.IO) {
        runCatching {
            bookmarkUseCase.updateBookmark(bookmark)
            bookmark
        }
    }

    /**
     * Not wrapped in withContext, so it runs on the caller's dispatcher and returns whatever the
     * use case returns.
     */
    fun getAllBookmarks() = bookmarkUseCase.getAllBookmarks()

    /**
     * There is no try/catch here, so any exception from the use case reaches the caller.
     */
    suspend fun deleteBookmark(id: String) = withContext(Dispatchers.IO) {
        bookmarkUseCase.deleteBookmark(id)
    }
    
    suspend fun clearAllBookmarks() = withContext(Dispatchers.IO) {
        try {
            Timber.d("Clearing all bookmarks")
            bookmarkUseCase.clearAllBookmarks()
        } catch (e: Exception) {
            Timber.e("Failed to clear bookmarks")
            Result.failure(e)
        }
    }
    
    suspend fun loadText(id: String): String? = withContext(Dispatchers.IO) {
        bookmarkUseCase.loadText(id)
    }

    /**
     * Returns (name, size) with either side null when unknown. A null cursor, an empty cursor or
     * any exception gives (null, null).
     */
    private suspend fun getFileInfo(uri: Uri): Pair<String?, Long?> = withContext(Dispatchers.IO) {
        try {
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    // getColumnIndex returns -1 when the provider lacks a column, so each index is
                    // checked before it is read.
                    val displayNameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                    
                    val name = if (displayNameIndex != -1) cursor.getString(displayNameIndex) else null
                    // The isNull check keeps an absent size as null instead of reading it as a
                    // number.
                    val size = if (sizeIndex != -1 && !cursor.isNull(sizeIndex)) {
                        cursor.getLong(sizeIndex)
                    } else null
                    
                    name to size
                } else {
                    null to null
                }
            } ?: (null to null)
        } catch (e: Exception) {
            Timber.e("Failed to read file info for $uri")
            null to null
        }
    }
}
