/*
 * Contract for turning a file path, Uri or raw text into DocumentContent, either whole, first page
 * only, or page by page through a callback, while progress is published on a shared flow and a
 * running job can be cancelled.
 */
package com.belbelio.app.tts.domain.repository

import android.net.Uri
import com.belbelio.app.tts.domain.model.DocumentContent
import kotlinx.coroutines.flow.SharedFlow

interface IDocumentProcessor {
    suspend fun getPageCount(uri: Uri): Int
    suspend fun processDocument(path: String, mimeType: String? = null, loadFirstPageOnly: Boolean = false): DocumentContent
    suspend fun processDocument(uri: Uri, loadFirstPageOnly: Boolean = false): DocumentContent
    suspend fun processDocumentPageByPage(path: String, onPageLoaded: suspend (Int, String, Int) -> Unit): DocumentContent
    suspend fun extractTextForPage(uri: Uri, pageNumber: Int): String?
    suspend fun processText(text: String, fileName: String = "text_input.txt"): DocumentContent
    val progressFlow: SharedFlow<DocumentProcessingProgress>
    fun cancelProcessing()
}
