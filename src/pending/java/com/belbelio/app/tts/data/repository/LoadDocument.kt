/*
 * Loads a fresh document in a fixed order. It counts the pages, sets up repository state on the
 * main thread and extracts page 1 so it can be shown at once. It then hands pages 2 onward to
 * background caching. A page count of zero or less, or any exception other than cancellation, sets
 * the status to ERROR.
 */
package com.belbelio.app.tts.data.repository

import android.net.Uri
import com.belbelio.app.tts.domain.model.ProcessingStatus
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import logging.LoggerProvider

/**
 * 新しい文書を読み込み、最初のページを処理
 */
internal suspend fun DocumentRepositoryImpl.loadDocument(uri: Uri, fileName: String?, cacheKey: String) {
    try {
        val totalPages = documentProcessor.getPageCount(uri)
        LoggerProvider.logger.logStart("Document '$fileName' has $totalPages pages.")
        
        // This returns before initializeLoadedDocument runs, so a non-positive count changes
        // nothing but the status.
        if (totalPages <= 0) {
            LoggerProvider.logger.logEnd()
            _processingStatus.value = ProcessingStatus.ERROR
            return
        }

        // 処理開始
        withContext(Dispatchers.Main.immediate) {
            initializeLoadedDocument(fileName, totalPages, cacheKey)
        }

        // 最初のページを即座に処理
        val firstPageText = documentProcessor.extractTextForPage(uri, 1)
        // A null first page still marks processing COMPLETED, and background caching still starts
        // from page 2.
        if (firstPageText == null) {
            LoggerProvider.logger.logWarning("First page is empty.")
            withContext(Dispatchers.Main.immediate) {
                markProcessingCompleted()
            }
        } else {
            withContext(Dispatchers.Main.immediate) {
                completeIncrementalLoad(1, firstPageText, totalPages)
            }
            LoggerProvider.logger.logStart("First page added to UI incrementally")
        }

        // バックグラウンドで残りのページを処理（2ページ目から開始）
        launchBackgroundPageCaching(uri, cacheKey, totalPages, 2)

    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation spreads to the caller instead of being reported
        // as ERROR.
        throw e
    } catch (e: Exception) {
        LoggerProvider.logger.fatalError("Exception during document initialization for: $uri", e)
        _processingStatus.value = ProcessingStatus.ERROR
    }
}
