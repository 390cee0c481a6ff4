/*
 * Starts incremental loading for a new document and records its cache key, using "Unknown" when no
 * name is given.
 */
package com.belbelio.app.tts.data.repository

internal fun DocumentRepositoryImpl.initializeLoadedDocument(
    fileName: String?,
    totalPages: Int,
    cacheKey: String
) {
    initializeForIncrementalLoading(fileName ?: "Unknown", totalPages)
    _currentCacheKey.value = cacheKey
}
