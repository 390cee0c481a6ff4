package com.belbelio.app.tts.domain.repository

import android.net.Uri
import com.belbelio.app.tts.domain.model.CacheStats
import com.belbelio.app.tts.domain.model.DocumentContent

/**
 * Interface for document caching operations
 */
interface IDocumentCacheRepository {

    /**
     * Generate a unique cache key for a document
     */
    suspend fun generateCacheKey(uri: Uri, fileName: String?, fileSize: Long?): String

    /**
     * Check if a document is already cached
     */
    suspend fun isCached(cacheKey: String): Boolean

    /**
     * Get cached document content
     */
    suspend fun getCachedDocument(cacheKey: String): DocumentContent?

    /**
     * Cache a document content
     */
    suspend fun cacheDocument(cacheKey: String, document: DocumentContent)

    /**
     * Cache a specific page of a document
     */
    suspend fun cachePage(cacheKey: String, pageNumber: Int, pageText: String, totalPages: Int)

    /**
     * Get cached page content for a specific page
     */
    suspend fun getCachedPage(cacheKey: String, pageNumber: Int): String?

    /**
     * Get number of cached pages for a document
     */
    suspend fun getCachedPageCount(cacheKey: String): Int?

    /**
     * Check if a specific page is cached
     */
    suspend fun isPageCached(cacheKey: String, pageNumber: Int): Boolean

    /**
     * Clear cache for a specific document
     */
    suspend fun clearCache(cacheKey: String)

    /**
     * Get cache statistics
     */
    suspend fun getCacheStats(): CacheStats

    /**
     * Clear all cache
     */
    suspend fun clearAllCache()
}
