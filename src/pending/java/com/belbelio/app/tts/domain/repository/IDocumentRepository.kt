package com.belbelio.app.tts.domain.repository

import android.net.Uri
import com.belbelio.app.tts.domain.model.DocumentContent
import s5.d0_2

interface IDocumentRepository {
    val documentContent: d0_2<DocumentContent>
    val processingStatus: d0_2<DocumentProcessingStatus>
    val fullText: d0_2<String>
    val pages: d0_2<List<String>>
    val currentPageText: d0_2<String?>
    val totalPages: d0_2<Int>
    val isPaginationEnabled: d0_2<Boolean>
    val currentPageNumber: d0_2<Int>
    val isNextPageAvailable: d0_2<Boolean>
    val isPreviousPageAvailable: d0_2<Boolean>
    val lastGeneratedMp3Path: d0_2<String?>

    suspend fun loadDocument(uri: Uri)
    suspend fun processText(text: String)
    suspend fun updateDocument(document: DocumentContent)
    suspend fun clearDocumentState()
    suspend fun loadDocumentAndGoToPage(uri: Uri, targetPageNumber: Int)
    /**
     * Page navigation does not suspend; loading, clearing and path or name lookups do.
     */
    fun nextPage()
    fun previousPage()
    fun goToPage(pageNumber: Int)
    suspend fun updateLastGeneratedMp3Path(path: String?)
    suspend fun getCurrentDocumentFileName(): String?

    // Incremental loading with background support
    val backgroundLoadingProgress: d0_2<Pair<String, DocumentLoadingProgress>?>
    val partialDocumentInfo: Triple<String?, Int, Int>
    /**
     * Held as a set, so each entry appears at most once.
     */
    val activeBackgroundJobs: Set<String>

    /**
     * Setup takes a file name and a page total, while progress, status and cancel calls take a
     * cache key.
     */
    fun initializeForIncrementalLoading(fileName: String, totalPages: Int)
    /**
     * totalExpectedPages is passed again with every page, not only at setup.
     */
    fun addPageIncrementally(pageNumber: Int, pageText: String, totalExpectedPages: Int)
    fun completeIncrementalLoading(documentContent: DocumentContent)
    fun getLoadingProgress(cacheKey: String): Pair<Int, Int>?
    fun isLoadingInBackground(cacheKey: String): Boolean
    fun cancelBackgroundLoading(cacheKey: String)
}
