/*
 * Resets incremental loading for the cached document, then records its cache key.
 */
package com.belbelio.app.tts.data.repository

private fun DocumentRepositoryImpl.restoreStateFromCache(
    fileName: String?,
    totalPages: Int,
    cacheKey: String
) {
    initializeForIncrementalLoading(fileName ?: "Unknown", totalPages)
    _currentCacheKey.value = cacheKey
}
