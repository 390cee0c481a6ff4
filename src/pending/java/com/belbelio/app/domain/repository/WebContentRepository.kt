package com.belbelio.app.domain.repository

interface WebContentRepository {
    /**
     * Extraction failure is reported in the returned Result.
     */
    suspend fun extractContentWithWordInfo(
        url: String,
    ): Result<ContentWithWordInfo>
}
