/*
 * Offers two overloads that differ in parameter order. The first rebuilds state from the cache and
 * moves to the requested page. The second loads the document directly: it counts pages, caps the
 * target page, initializes state on the main thread and extracts the target page before anything
 * else. It then starts background caching from page 1.
 */
package com.belbelio.app.tts.data.repository

import android.net.Uri
import com.belbelio.app.tts.domain.model.ProcessingStatus
import d2.e_2
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DocumentRepositoryImpl.loadDocumentAndGoToPage(
    uri: Uri,
    cacheKey: String,
    fileName: String?,
    targetPageNumber: Int
) {
    restoreStateFromCache(uri, cacheKey, fileName)
    val pageCount = _pages.value.size
    // The target is capped by the restored page count: target 12 with 10 cached pages goes to page
    // 10. With no pages, the target is passed on unchanged.
    goToPage(if (pageCount > 0) targetPageNumber.coerceAtMost(pageCount) else targetPageNumber)
}

internal suspend fun DocumentRepositoryImpl.loadDocumentAndGoToPage(
    uri: Uri,
    fileName: String,
    targetPageNumber: Int,
    cacheKey: String
) {
    try {
        val pageCount = documentProcessor.getPageCount(uri)
        e_2.q()

        if (pageCount <= 0) {
            e_2.t()
            _processingStatus.value = ProcessingStatus.ERROR
            return
        }

        // Validate target page
        val validTargetPage = if (targetPageNumber > pageCount) {
            e_2.E()
            pageCount
        } else {
            targetPageNumber
        }

        // Initialize state
        withContext(Dispatchers.Main.immediate) {
            initializeForIncrementalLoading(fileName, pageCount)
            _currentCacheKey.value = cacheKey
        }

        // ✅ Step 1: Extract and cache target page first
        e_2.q()
        val targetPageText = documentProcessor.extractTextForPage(uri, validTargetPage)

        // Unlike loadDocument, this branch adds the page but does not set the status to COMPLETED.
        if (targetPageText != null) {
            // Cache target page immediately
            withContext(Dispatchers.Main.immediate) {
                addPageIncrementally(validTargetPage, targetPageText, pageCount)
            }
            e_2.B()
        } else {
            e_2.t(*emptyArray<Any>())
            withContext(Dispatchers.Main.immediate) {
                // Even without text, the current page moves to the target, so the view points at
                // it.
                _currentPageNumber.value = validTargetPage
            }
        }

        // ✅ Step 2: Start background caching
        launchBackgroundPageCaching(uri, cacheKey, pageCount, 1)

    } catch (e: Exception) {
        // Cancellation is rethrown so it is never turned into an ERROR status.
        if (e is CancellationException) throw e
        e_2.u()
        _processingStatus.value = ProcessingStatus.ERROR
    }
}
