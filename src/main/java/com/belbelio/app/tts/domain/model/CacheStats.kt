package com.belbelio.app.tts.domain.model

/**
 * Statistics about the cache.
 */
data class CacheStats(
    val totalDocuments: Int,
    val totalSizeBytes: Long,
    val oldestCacheDate: Long?,
    val newestCacheDate: Long?
)
