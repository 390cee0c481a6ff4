/*
 * Turns a document given as a content/file URI, a plain file path or pasted text into a
 * DocumentContent of pages, reporting progress on a shared flow as it goes. Each import entry
 * point switches to Dispatchers.Default, calls beginProcessing to cancel whichever import is still
 * recorded as active, and then routes by detected type: PDFs go to the PDFProcessor, and
 * everything else is read as capped text and split by TextPaginator. Failures other than
 * cancellation come back as a DocumentContent carrying errorMessage instead of being thrown.
 * Per-page PDF queries share one cached temp copy of the PDF, guarded by a mutex.
 */
package com.belbelio.app.tts.data.repository

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import com.belbelio.app.domain.importing.TextPaginator
import com.belbelio.app.tts.data.pdf.PDFProcessor
import com.belbelio.app.tts.data.pdf.PdfTempFileReusePolicy
import com.belbelio.app.tts.domain.model.DocumentContent
import com.belbelio.app.tts.domain.model.DocumentTypeResolver
import com.belbelio.app.tts.domain.repository.DocumentProcessingProgress
import com.belbelio.app.tts.domain.repository.IDocumentProcessor
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlin.Pair

/**
 * Implementation of [IDocumentProcessor]
 * 
 * Handles document parsing for PDF and text documents.
 * - A new import cancels the one still running
 * - First page-only loading for instant UX feedback
 * - Progress reporting for real-time UI updates
 */
class DocumentProcessorImpl(
    private val appContext: Context,
    val contentResolver: ContentResolver,
    private val cacheDir: File
) : IDocumentProcessor {
    
    /**
     * No replay, so a collector only sees events emitted after it subscribes. Up to 64 events wait
     * for slow collectors; once the buffer is full, new events are dropped rather than suspending
     * the emitter.
     */
    private val _progressFlow = MutableSharedFlow<DocumentProcessingProgress>(
        replay = 0,
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_LATEST
    )
    /**
     * Read-only view handed to callers, so only this class can emit.
     */
    override val progressFlow: SharedFlow<DocumentProcessingProgress> = _progressFlow.asSharedFlow()
    /**
     * Guards the read-cancel-replace of activeProcessingJob in beginProcessing and the cancel in
     * cancelProcessing, so two imports starting together cannot both survive.
     */
    private val processingJobLock = Any()

    /**
     * Job of the most recent import call. It is not cleared when that import ends; cancelling a
     * finished Job has no effect, so the stale value is harmless.
     */
    @Volatile
    private var activeProcessingJob: Job? = null
    
    // PDF processor
    val pdfProcessor = PDFProcessor(appContext, contentResolver, cacheDir)
    
    // Cache the temp PDF file copy to avoid re-copying on every request (thread-safe)
    private val tempFileMutex = Mutex()
    /**
     * At most one cached copy: the URI string it was made from and the temp file. It is read and
     * written only while tempFileMutex is held.
     */
    private var cachedTempFile: Pair<String, File>? = null

    /**
     * tryEmit never suspends and its result is ignored, so a full buffer loses the event instead
     * of stalling document processing.
     */
    private fun emitProgress(progress: DocumentProcessingProgress) {
        _progressFlow.tryEmit(progress)
    }

    private fun emitProgress(progress: Float, message: String) {
        emitProgress(DocumentProcessingProgress(progress, message))
    }

    /**
     * Maps the PDF processor's 0..1 progress into the 0.4..0.9 band of the overall import; for
     * example, 0.5 becomes 0.4 + 0.25 = 0.65.
     */
    private fun relayUriProgress(progress: DocumentProcessingProgress) {
        emitProgress(
            DocumentProcessingProgress(
                progress = 0.4f + (progress.progress * 0.5f),
                message = progress.message,
                totalPages = progress.totalPages,
                currentPage = progress.currentPage
            )
        )
    }

    /**
     * Same 0.4..0.9 mapping as the URI case, used when the PDF comes from a plain file path.
     */
    private fun relayFilePathProgress(progress: DocumentProcessingProgress) {
        emitProgress(
            DocumentProcessingProgress(
                progress = 0.4f + (progress.progress * 0.5f),
                message = progress.message,
                totalPages = progress.totalPages,
                currentPage = progress.currentPage
            )
        )
    }

    /**
     * Page-by-page imports start the PDF stage at 0.2, so the band is 0.2..1.0; for example, 0.5
     * becomes 0.2 + 0.4 = 0.6.
     */
    private fun relayPageProgress(progress: DocumentProcessingProgress) {
        emitProgress(
            DocumentProcessingProgress(
                progress = 0.2f + (progress.progress * 0.8f),
                message = progress.message,
                totalPages = progress.totalPages,
                currentPage = progress.currentPage
            )
        )
    }
    
    /**
     * The MIME type is looked up once, before the try, so the success path and the error result
     * both use the same value; getType may return null, and the resolver then decides from the
     * file name.
     */
    override suspend fun processDocument(uri: Uri, loadFirstPageOnly: Boolean): DocumentContent {
        return withContext(Dispatchers.Default) {
            beginProcessing()
            val uriString = uri.toString()
            val resolvedMime = contentResolver.getType(uri)
            try {
                emitProgress(0.1f, if (loadFirstPageOnly) "Loading first page for quick display" else "Starting URI processing")
                processUriInternal(uriString, resolvedMime, loadFirstPageOnly)
            } catch (e: kotlinx.coroutines.CancellationException) {
                d2.e_2.q()
                // The CancellationException catch must come before the Exception catch, because it
                // is a subclass of Exception. Rethrowing lets a superseded or cancelled import end
                // as cancelled instead of producing an error result.
                throw e
            } catch (e: Exception) {
                d2.e_2.u()
                emitProgress(0f, "Error: ${e.message ?: "Unknown error"}")
                // Error result: the display name falls back to the raw URI string, and no pages
                // are set.
                DocumentContent(
                    originalFileName = getFileNameFromUri(uri) ?: uriString,
                    fileType = resolveTypeForUri(uri, resolvedMime),
                    filePath = uriString,
                    errorMessage = e.message
                )
            }
        }
    }
    
    /**
     * Accepts either a URI string or a plain file-system path and picks the reader from the
     * string's scheme prefix.
     */
    override suspend fun processDocument(path: String, mimeType: String?, loadFirstPageOnly: Boolean): DocumentContent {
        return withContext(Dispatchers.Default) {
            beginProcessing()
            try {
                emitProgress(0.1f, if (loadFirstPageOnly) "Loading first page for quick display" else "Starting document processing")
                
                // Only these two prefixes count as URIs; any other string, relative paths
                // included, is opened as a File.
                if (path.startsWith("content://") || path.startsWith("file://")) {
                    processUriInternal(path, mimeType, loadFirstPageOnly)
                } else {
                    processFilePath(path, mimeType, loadFirstPageOnly)
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                d2.e_2.q()
                throw e
            } catch (e: Exception) {
                d2.e_2.u()
                emitProgress(0f, "Error: ${e.message ?: "Unknown error"}")
                DocumentContent(
                    originalFileName = extractFileName(path),
                    fileType = resolveTypeForPathOrUri(path, mimeType),
                    filePath = path,
                    errorMessage = e.message
                )
            }
        }
    }
    
    /**
     * Takes the Job of the caller's withContext block. If a different import is recorded, it is
     * cancelled with a "superseded" cause, and this one takes its place. Example: import A is
     * still running when import B calls in, so A is cancelled and B becomes active. The same Job
     * calling twice is not cancelled.
     */
    private suspend fun beginProcessing() {
        val currentJob = currentCoroutineContext()[Job]
        synchronized(processingJobLock) {
            val previousJob = activeProcessingJob
            if (previousJob != currentJob) {
                previousJob?.cancel(kotlinx.coroutines.CancellationException("Superseded by a newer document import"))
            }
            activeProcessingJob = currentJob
        }
    }
    
    private fun extractFileName(path: String): String {
        return if (path.startsWith("content://") || path.startsWith("file://")) {
            try {
                val uri = Uri.parse(path)
                getFileNameFromUri(uri) ?: path.substringAfterLast('/', path)
            } catch (e: Exception) {
                path.substringAfterLast('/', path)
            }
        } else {
            path.substringAfterLast(File.separator)
        }
    }
    
    private fun getFileNameFromUri(uri: Uri): String? {
        return DocumentMetadataRetriever.getFileName(contentResolver, uri)
    }

    /**
     * Returns a temp-file for the given URI, reusing a cached copy if possible.
     */
    private suspend fun pdfTempFileFor(uri: Uri, fileName: String): File {
        // The mutex makes the cache check, the delete, the copy and the cache update one step, so
        // concurrent page queries never see a half-replaced entry.
        return tempFileMutex.withLock {
            val uriKey = uri.toString()

            // The decision is based only on the cached key, whether the cached file still exists
            // on disk, and the requested URI string.
            when (
                val decision = PdfTempFileReusePolicy.decide(
                    cachedKey = cachedTempFile?.first,
                    cachedFileExists = cachedTempFile?.second?.exists() == true,
                    requestedKey = uriKey
                )
            ) {
                // The !! throws if the policy returns Reuse while nothing is cached.
                PdfTempFileReusePolicy.Decision.Reuse -> cachedTempFile!!.second
                is PdfTempFileReusePolicy.Decision.Recopy -> {
                    // The old file is deleted only when the policy asks for it.
                    if (decision.deleteStaleFile) {
                        cachedTempFile?.second?.delete()
                    }
                    // The cache is cleared before copying, so if copyToTempFile throws, no entry
                    // points at a deleted or half-written file.
                    cachedTempFile = null // Clear stale cache

                    // The returned file becomes the new cache entry, keyed by this URI, and is
                    // returned to the caller.
                    val fileFromUri = pdfProcessor.copyToTempFile(uri, fileName)
                    cachedTempFile = Pair(uriKey, fileFromUri)
                    fileFromUri
                }
            }
        }
    }
    
    /**
     * Throws on a missing file and on a PDF error, so the public caller's catch turns both into an
     * error DocumentContent. The file's name plus the MIME hint choose between PDF parsing and
     * plain-text reading.
     */
    private suspend fun processFilePath(
        filePath: String, 
        mimeType: String?,
        loadFirstPageOnly: Boolean = false
    ): DocumentContent {
        val file = File(filePath)
        if (!file.exists()) {
            throw IOException("File not found: $filePath")
        }
        
        emitProgress(0.2f, if (loadFirstPageOnly) "Reading first page from file" else "Reading document from file")
        
        val fileName = file.name
        val documentType = DocumentTypeResolver.resolve(fileName, mimeType)
        
        // Stops before the expensive parse if this import was superseded or cancelled while the
        // type was being resolved.
        coroutineContext.ensureActive()
        
        return if (documentType == com.belbelio.app.tts.domain.model.DocumentType.PDF) {
            emitProgress(
                0.4f,
                if (loadFirstPageOnly) "Processing first page of PDF" else "Processing PDF content"
            )
            
            // The callback is set on the shared PDFProcessor and replaces any previous one, so
            // progress from this PDF is relayed in the 0.4..0.9 band.
            pdfProcessor.setProgressCallback { progress ->
                relayFilePathProgress(progress)
            }
            
            val uri = Uri.fromFile(file)
            val content = pdfProcessor.processPDF(uri, fileName, loadFirstPageOnly)
            
            // The PDF error is raised as an exception here so that it goes through the single
            // error path in processDocument.
            if (content.errorMessage != null) {
                throw IOException("PDF processing error: ${content.errorMessage}")
            }
            content
        } else {
            emitProgress(0.4f, "Reading text content")
            
            // InputStreamReader without a charset uses the platform default. Both the stream and
            // the reader are closed by the use blocks.
            FileInputStream(file).use { input ->
                // Use capped read to prevent OOM on very large files
                val content = BufferedReader(InputStreamReader(input)).use { reader ->
                    reader.readTextCapped()
                }
                
                // Checks again after the read, which can take long on large files, before
                // paginating.
                coroutineContext.ensureActive()
                emitProgress(0.7f, "Paginating content")
                
                val paragraphs = TextPaginator.paginate(content)
                emitProgress(1.0f, if (loadFirstPageOnly) "First page loaded successfully" else "Document processed successfully")
                
                // With loadFirstPageOnly, only the first paragraph is kept; lists of zero or one
                // paragraph are returned as they are.
                val resultParagraphs = if (loadFirstPageOnly && paragraphs.size > 1) {
                    listOf(paragraphs[0])
                } else {
                    paragraphs
                }
                
                // Here fileSize is the file's length in bytes as reported by the file system.
                DocumentContent(
                    originalFileName = fileName,
                    fileType = documentType,
                    filePath = filePath,
                    pages = resultParagraphs,
                    fileSize = file.length()
                )
            }
        }
    }
    
    private suspend fun processUriInternal(
        uriString: String, 
        mimeType: String?,
        loadFirstPageOnly: Boolean = false
    ): DocumentContent {
        val uri = Uri.parse(uriString)
        
        emitProgress(0.2f, if (loadFirstPageOnly) "Reading first page from document" else "Reading document from URI")
        
        // Without a display name, a fixed placeholder is used, so type detection then rests on the
        // MIME type alone.
        val fileName = getFileNameFromUri(uri) ?: "unknown_document"
        // A caller-supplied MIME type wins; otherwise the resolver is asked for one.
        val documentType = DocumentTypeResolver.resolve(
            displayName = fileName,
            mimeType = mimeType ?: contentResolver.getType(uri)
        )
        
        coroutineContext.ensureActive()
        
        if (documentType == com.belbelio.app.tts.domain.model.DocumentType.PDF) {
            emitProgress(
                0.4f,
                if (loadFirstPageOnly) "Processing first page of PDF" else "Processing PDF content"
            )
            
            pdfProcessor.setProgressCallback { progress ->
                relayUriProgress(progress)
            }
            
            val content = pdfProcessor.processPDF(uri, fileName, loadFirstPageOnly)
            
            // Unlike processFilePath, the PDF's own error result is passed straight back, after
            // setting progress to 0.
            if (content.errorMessage != null) {
                emitProgress(0f, "Error: ${content.errorMessage}")
                return content
            }
            
            emitProgress(1.0f, if (loadFirstPageOnly) "First page loaded successfully" else "Document processed successfully")
            return content
        } else {
            // Use .use{} to ensure stream is closed on ALL code paths
            return contentResolver.openInputStream(uri)?.use { inputStream ->
                emitProgress(0.4f, "Reading document content")
                
                // Kotlin's bufferedReader reads as UTF-8, and the text is capped at MAX_TEXT_CHARS
                // characters.
                val content = inputStream.bufferedReader().use { reader ->
                    reader.readTextCapped()
                }
                
                coroutineContext.ensureActive()
                emitProgress(0.7f, "Paginating content")
                val paragraphs = TextPaginator.paginate(content)
                emitProgress(1.0f, if (loadFirstPageOnly) "First page loaded successfully" else "Document processed successfully")
                
                val resultParagraphs = if (loadFirstPageOnly && paragraphs.size > 1) {
                    listOf(paragraphs[0])
                } else {
                    paragraphs
                }
                
                // For URI text, fileSize is the number of characters read, after the cap, not a
                // byte count.
                DocumentContent(
                    originalFileName = fileName,
                    fileType = documentType,
                    filePath = uriString,
                    pages = resultParagraphs,
                    fileSize = content.length.toLong()
                )
            } ?: throw IOException("Could not read content from URI: $uriString")
        }
    }
    
    /** Limits for reading text content */
    private companion object {
        /**
         * Characters beyond this limit are never read, so longer text files are cut off at one
         * million characters.
         */
        const val MAX_TEXT_CHARS = 1_000_000 // max characters read from a text document
        /**
         * Size of the char chunk requested from the reader on each read call.
         */
        const val TEXT_READ_BUFFER = 8192
    }

    /**
     * Read text from a Reader using a fixed-size buffer. Stops reading once
     * [MAX_TEXT_CHARS] is reached, preventing OOM on enormous text files.
     */
    private fun java.io.Reader.readTextCapped(): String {
        // Each read asks for at most the chars still allowed, so the builder never passes the cap.
        // Example: at 995,000 chars, the request is min(8192, 5000) = 5000; after that the loop
        // exits, and the rest of the stream is left unread. A return of -1 means end of stream.
        val buf = CharArray(TEXT_READ_BUFFER)
        val sb = StringBuilder()
        while (sb.length < MAX_TEXT_CHARS) {
            val read = read(buf, 0, minOf(TEXT_READ_BUFFER, MAX_TEXT_CHARS - sb.length))
            if (read == -1) break
            sb.append(buf, 0, read)
        }
        return sb.toString()
    }

    /**
     * Used only to label error results. A URI string that fails to resolve falls back to its text
     * after the last '/', and a plain path uses the text after the last separator.
     */
    private fun resolveTypeForPathOrUri(path: String, mimeTypeHint: String?) = if (
        path.startsWith("content://") || path.startsWith("file://")
    ) {
        runCatching {
            resolveTypeForUri(Uri.parse(path), mimeTypeHint)
        }.getOrElse {
            DocumentTypeResolver.resolve(path.substringAfterLast('/', path), mimeTypeHint)
        }
    } else {
        DocumentTypeResolver.resolve(path.substringAfterLast(File.separatorChar, path), mimeTypeHint)
    }

    /**
     * Each lookup is wrapped in runCatching, so a throwing resolver gives null and the next
     * fallback is tried: display name, then the last path segment; hint, then the resolver's MIME
     * type.
     */
    private fun resolveTypeForUri(uri: Uri, mimeTypeHint: String?) =
        DocumentTypeResolver.resolve(
            displayName = runCatching { getFileNameFromUri(uri) }.getOrNull() ?: uri.lastPathSegment,
            mimeType = mimeTypeHint ?: runCatching { contentResolver.getType(uri) }.getOrNull()
        )
    
    /**
     * Cancels the recorded import under the lock, then stops any work inside the PDF processor.
     * Text imports stop at their next ensureActive check.
     */
    override fun cancelProcessing() {
        synchronized(processingJobLock) {
            activeProcessingJob?.cancel(
                kotlinx.coroutines.CancellationException("Document processing cancelled")
            )
        }
        pdfProcessor.cancelProcessing()
    }

    /**
     * Reuses the cached temp copy for repeated page requests on the same URI. An empty page and
     * any non-cancellation failure both give null.
     */
    override suspend fun extractTextForPage(uri: Uri, pageNumber: Int): String? {
        return try {
            val fileName = getFileNameFromUri(uri) ?: "Unknown Document"
            val tempFile = pdfTempFileFor(uri, fileName)
            val text = pdfProcessor.extractSpecificPageFromPDF(tempFile, pageNumber)
            if (text.isEmpty()) null else text
            
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            d2.e_2.u()
            null
        }
    }

    /**
     * Opens the same cached temp copy as extractTextForPage. Any non-cancellation failure gives
     * -1, so callers must treat negative values as "unknown".
     */
    override suspend fun getPageCount(uri: Uri): Int {
        return try {
            val fileName = getFileNameFromUri(uri) ?: "Unknown Document"
            val tempFile = pdfTempFileFor(uri, fileName)
            pdfProcessor.getPdfPageCount(tempFile)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            d2.e_2.u()
            -1
        }
    }
    
    /**
     * Process document with progressive page-by-page loading for large documents.
     * PDFs are loaded page by page with progress reported for UI display;
     * other documents fall back to bulk loading.
     * 
     * @param path File path or URI string
     * @param onPageLoaded Callback invoked for each page as it loads
     * @return DocumentContent with all loaded paragraphs
     */
    override suspend fun processDocumentPageByPage(
        path: String,
        onPageLoaded: suspend (Int, String, Int) -> Unit
    ): DocumentContent = withContext(Dispatchers.Default) {
        // Page-by-page imports also cancel any import still running and become the active one.
        beginProcessing()
        
        try {
            emitProgress(0.1f, "Starting page-by-page document processing")
            
            // Only PDF URIs load page by page. Other URIs fall back to a full text read, and plain
            // paths go through processFilePath with no MIME hint, so onPageLoaded is never called
            // for them.
            if (path.startsWith("content://") || path.startsWith("file://")) {
                val uri = Uri.parse(path)
                // Here the MIME type always comes from the resolver; no caller hint is taken.
                val mimeType = contentResolver.getType(uri)
                val fileName = getFileNameFromUri(uri) ?: "unknown_document"
                val documentType = DocumentTypeResolver.resolve(fileName, mimeType)
                
                if (documentType == com.belbelio.app.tts.domain.model.DocumentType.PDF) {
                    emitProgress(0.2f, "Processing PDF with page-by-page loading")
                    pdfProcessor.setProgressCallback { progress ->
                        relayPageProgress(progress)
                    }
                    
                    // onPageLoaded is handed to the PDF processor, which invokes it with each page
                    // as it loads.
                    val content = pdfProcessor.processPDFPageByPage(uri, fileName, onPageLoaded)
                    
                    if (content.errorMessage != null) {
                        emitProgress(0f, "Error: ${content.errorMessage}")
                        return@withContext content
                    }
                    
                    emitProgress(1.0f, "Page-by-page processing completed successfully")
                    return@withContext content
                } else {
                    // Fallback to bulk loading for non-PDF
                    return@withContext processUriInternal(path, mimeType, false)
                }
            } else {
                // File path - use existing bulk processing
                return@withContext processFilePath(path, null, false)
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            d2.e_2.q()
            throw e
        } catch (e: Exception) {
            d2.e_2.u()
            emitProgress(0f, "Error: ${e.message ?: "Unknown error"}")
            DocumentContent(
                originalFileName = extractFileName(path),
                fileType = resolveTypeForPathOrUri(path, null),
                filePath = path,
                errorMessage = e.message
            )
        }
    }
    
    /**
     * Does not call beginProcessing, so it neither cancels a running import nor is reached by
     * cancelProcessing.
     */
    override suspend fun processText(text: String, fileName: String): DocumentContent = withContext(Dispatchers.Default) {
        val emptyParagraphs = emptyList<String>()
        try {
            emitProgress(0.1f, "Processing text input")
            
            // isBlank also rejects whitespace-only text, returning an error result with no pages
            // and progress reset to 0.
            if (text.isBlank()) {
                emitProgress(0f, "Error: Empty text")
                return@withContext DocumentContent(
                    originalFileName = fileName,
                    fileType = com.belbelio.app.tts.domain.model.DocumentType.TXT,
                    filePath = "",
                    pages = emptyParagraphs,
                    fileSize = 0L,
                    errorMessage = "Text is empty"
                )
            }

            // Pasted text is kept as a single paragraph, without pagination
            val paragraphs = listOf(text)

            // fileSize is the character count of the pasted text, and filePath is empty because
            // there is no source file.
            val content = DocumentContent(
                originalFileName = fileName,
                fileType = com.belbelio.app.tts.domain.model.DocumentType.TXT,
                filePath = "",
                pages = paragraphs,
                fileSize = text.length.toLong(),
                errorMessage = null
            )
            
            emitProgress(1.0f, "Text processed successfully")
            content
        } catch (e: kotlinx.coroutines.CancellationException) {
            d2.e_2.q()
            throw e
        } catch (e: Exception) {
            d2.e_2.u()
            emitProgress(0f, "Error: ${e.message ?: "Unknown error"}")
            DocumentContent(
                originalFileName = fileName,
                fileType = com.belbelio.app.tts.domain.model.DocumentType.TXT,
                filePath = "",
                pages = emptyParagraphs,
                fileSize = 0L,
                errorMessage = e.message ?: "Unknown error"
            )
        }
    }
}
