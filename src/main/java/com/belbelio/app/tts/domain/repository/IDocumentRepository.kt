/*
 * Contract for the loaded document's state, exposed as StateFlows for the content, processing
 * status, text, pages, pagination position and the path of the last generated MP3. Documents enter
 * by Uri, raw text or direct update, or are built incrementally page by page. Page navigation is
 * synchronous, while loading and clearing suspend.
 */
package com.belbelio.app.tts.domain.repository

import android.net.Uri
import com.belbelio.app.tts.domain.model.DocumentContent
import com.belbelio.app.tts.domain.model.ProcessingStatus
import kotlinx.coroutines.flow.StateFlow

interface IDocumentRepository {
    val documentContent: StateFlow<DocumentContent?>
    val processingStatus: StateFlow<ProcessingStatus>
    val fullText: StateFlow<String>
    val pages: StateFlow<List<String>>
    val currentPageText: StateFlow<String>
    val totalPages: StateFlow<Int>
    val isPaginationEnabled: StateFlow<Boolean>
    val currentPageNumber: StateFlow<Int>
    val isNextPageAvailable: StateFlow<Boolean>
    val isPreviousPageAvailable: StateFlow<Boolean>
    val lastGeneratedMp3Path: StateFlow<String?>

    suspend fun loadDocument(uri: Uri)
    suspend fun processText(text: String)
    suspend fun updateDocument(document: DocumentContent)
    suspend fun clearDocumentState()
    suspend fun loadDocumentAndGoToPage(uri: Uri, targetPageNumber: Int)
    /**
     * Keys the document at uri as loadDocument does, so pages added incrementally are cached.
     */
    suspend fun keyDocumentForCache(uri: Uri)
    fun nextPage()
    fun previousPage()
    fun goToPage(pageNumber: Int)
    suspend fun updateLastGeneratedMp3Path(path: String?)
    suspend fun getCurrentDocumentFileName(): String?

    // Incremental loading with background support
    val backgroundLoadingProgress: StateFlow<Map<String, Pair<Int, Int>>>
    fun getPartialDocumentInfo(): Triple<String, Int, Int>?
    fun getActiveBackgroundJobs(): Set<String>

    /**
     * Incremental loading is a sequence: initialize with the expected page count, add pages as
     * they arrive, then complete with the full DocumentContent.
     */
    fun initializeForIncrementalLoading(fileName: String, totalPages: Int)
    fun addPageIncrementally(pageNumber: Int, pageText: String, totalExpectedPages: Int)
    fun completeIncrementalLoading(documentContent: DocumentContent)
    fun getLoadingProgress(cacheKey: String): Pair<Int, Int>?
    fun isLoadingInBackground(cacheKey: String): Boolean
    fun cancelBackgroundLoading(cacheKey: String)
}
