package com.belbelio.app.tts.data.repository

import android.net.Uri

internal suspend fun DocumentRepositoryImpl.loadDocumentAndGoToPage(
    uri: Uri,
    cacheKey: String,
    fileName: String?,
    targetPageNumber: Int
) {
    restoreStateFromCache(uri, cacheKey, fileName)
    // The target page is applied only after cached state is restored.
    goToPage(targetPageNumber)
}
