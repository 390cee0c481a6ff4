/*
 * Wraps a BookmarkRepository to create, update, delete, clear, look up and read bookmarks. Saving
 * builds a Bookmark with a type-prefixed random id before handing it to the repository. Delete and
 * clear turn thrown exceptions into Result failures, while update and loadText let them propagate.
 * Lookup by content reads one snapshot of the repository's bookmark flow and filters it in memory.
 */
package com.belbelio.app.domain.usecase

import android.net.Uri
import com.belbelio.app.domain.model.Bookmark
import com.belbelio.app.domain.model.BookmarkType
import com.belbelio.app.domain.repository.BookmarkRepository
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

class BookmarkUseCase(
    private val repository: BookmarkRepository
) {
    
    /** 全てのブックマークを取得 */
    fun getAllBookmarks(): Flow<List<Bookmark>> = repository.getAllBookmarks()
    
    /** 新しいブックマークを保存 */
    suspend fun saveBookmark(
        type: BookmarkType,
        title: String,
        sentenceIndex: Int,
        pageNumber: Int? = null,
        uri: Uri? = null,
        url: String? = null,
        textContent: String? = null,
        fileName: String? = null,
        fileSize: Long? = null
    ): Result<Bookmark> = try {
        // The lowercased type name plus a random UUID, for example "pdf_" followed by the UUID
        // text, so every call gets a new id even for identical content.
        val bookmarkId = "${type.name.lowercase()}_${UUID.randomUUID()}"
        val bookmark = Bookmark(
            id = bookmarkId,
            title = title,
            type = type,
            sentenceIndex = sentenceIndex,
            pageNumber = pageNumber,
            uri = uri,
            url = url,
            textContent = textContent,
            fileName = fileName,
            fileSize = fileSize,
        )
        repository.saveBookmark(bookmark)
        // Returns the object built here, not one read back from the repository.
        Result.success(bookmark)
    } catch (e: Exception) {
        // Any Exception raised while building or saving becomes a failure value instead of being
        // thrown to the caller.
        Result.failure(e)
    }
    
    /** ブックマークを更新 */
    suspend fun updateBookmark(bookmark: Bookmark) {
        // Uses the same repository save as creation, with the bookmark and its id as given;
        // exceptions are not wrapped in a Result here.
        repository.saveBookmark(bookmark)
    }
    
    /** ブックマークを削除 */
    suspend fun deleteBookmark(id: String): Result<Unit> = try {
        repository.deleteBookmark(id)
        Result.success(Unit)
    } catch (e: Exception) {
        Result.failure(e)
    }
    
    /** 全てのブックマークをクリア */
    suspend fun clearAllBookmarks(): Result<Unit> = try {
        repository.clearAllBookmarks()
        Result.success(Unit)
    } catch (e: Exception) {
        Result.failure(e)
    }

    /** 既存のブックマークを検索（コンテンツベース、最も新しく更新されたもの） */
    suspend fun getBookmarkByContent(
        type: BookmarkType,
        uri: Uri? = null,
        url: String? = null,
        textContent: String? = null
    ): Bookmark? {
        // first() takes only the current emission, so the search works on a one-time snapshot
        // rather than a live query.
        val allBookmarks = repository.getAllBookmarks().first()
        // Only the field for the requested type is compared; a WEB search ignores uri and
        // textContent, and a null argument matches bookmarks whose field is also null.
        return allBookmarks.filter { bookmark ->
            when (type) {
                BookmarkType.PDF -> bookmark.type == BookmarkType.PDF && bookmark.uri == uri
                BookmarkType.WEB -> bookmark.type == BookmarkType.WEB && bookmark.url == url
                BookmarkType.TEXT -> bookmark.type == BookmarkType.TEXT && bookmark.textContent == textContent
            }
        }.maxByOrNull { it.updatedAt }
    }
    
    /** テキストを読み込み */
    suspend fun loadText(id: String): String? {
        return repository.loadText(id)
    }

    /** シンプルなブックマークID生成 */
    private fun generateSimpleId(
        type: BookmarkType,
        title: String,
        uri: Uri? = null,
        url: String? = null,
        textContent: String? = null
    ): String {
        return when (type) {
            BookmarkType.PDF -> "pdf_${uri.toString().hashCode()}"
            BookmarkType.WEB -> "web_${url?.hashCode() ?: 0}"
            BookmarkType.TEXT -> "text_${textContent?.hashCode() ?: 0}"
        }
    }
}
