/*
 * Fetches a URL's content with word information, returning failure inside Result.
 */
package com.belbelio.app.domain.repository

import com.belbelio.app.domain.model.WebContent

interface WebContentRepository {
    suspend fun extractContentWithWordInfo(
        url: String,
    ): Result<WebContent>
}
