package com.belbelio.app.tts.domain.repository

/**
 * Data class for cache statistics
 */
data class CacheStats(
    val totalDocuments: Int,
    val totalSizeBytes: Long,
    val oldestCacheDate: Long?,
    val newestCacheDate: Long?
)
