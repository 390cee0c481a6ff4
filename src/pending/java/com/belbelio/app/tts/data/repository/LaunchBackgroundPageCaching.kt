/*
 * Walks pages from startPage through totalPages inclusive, extracting text with documentProcessor
 * only for pages documentCache lacks and storing it, then reporting progress after each page. On
 * completion, cancellation or error it removes the job from activeLoadingJobs and clears progress
 * unless the cache holds exactly totalPages pages.
 */
package com.belbelio.app.tts.data.repository

import android.net.Uri

import java.util.concurrent.CancellationException

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

/**
 * 后台缓存任务：从 startPage 到 totalPages 逐页提取并缓存文档内容，每页后推送 updateBackgroundProgress，
 * 结束时移除任务并校验已缓存页数，未全部缓存时清除进度
 * */
suspend fun DocumentRepositoryImpl.cachePagesInBackground(startPage: Int, totalPages: Int, cacheKey: String, uri: Uri) {
    try {
        var cachedCount = 0
        // The range is inclusive, so pages run up to and including totalPages; if startPage is
        // greater than totalPages the loop does nothing.
        for (page in startPage..totalPages) {
            // Checked before each page so that cancellation stops work between pages rather than
            // after the whole range.
            currentCoroutineContext().ensureActive()

            if (!documentCache.isPageCached(cacheKey, page)) {
                KmLog.debug { "[Repository] Background caching page $page..." }
                val text = documentProcessor.extractTextForPage(uri, page)
                // When extraction returns null, the page is only logged, and progress is still
                // reported for it.
                if (text != null) {
                    documentCache.cachePage(cacheKey, page, text, totalPages)
                    cachedCount++
                    KmLog.debug { "[Repository] Background cached page $page (${text.length} chars)" }
                } else {
                    KmLog.error { "[Repository] Background failed to cache page $page" }
                }
            } else {
                KmLog.debug { "[Repository] Page $page already cached" }
            }

            updateBackgroundProgress(cacheKey, Pair(page, totalPages))
            delay(50)
        }

        KmLog.info { "[Repository] Background caching completed: cached $cachedCount pages for $cacheKey" }
    } catch (e: CancellationException) {
        KmLog.error { "[Repository] Background caching error for $cacheKey: $e" }
        // Rethrown so cancellation propagates; any other exception is logged and swallowed.
        throw e
    } catch (e: Exception) {
        KmLog.warn { "[Repository] Background caching error for $cacheKey: $e" }
    } finally {
        activeLoadingJobs.remove(cacheKey)
        val cachedPageCount = documentCache.getCachedPageCount(cacheKey)
        if (cachedPageCount != totalPages) {
            updateBackgroundProgress(cacheKey, null)
        }
        KmLog.debug { "[Repository] Background caching finished for $cacheKey ($cachedPageCount/$totalPages pages files verified)" }
    }
}
