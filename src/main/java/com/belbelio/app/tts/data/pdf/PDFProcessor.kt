/*
 * Turns a PDF chosen by URI into DocumentContent: the bytes are first copied into a new file under
 * the cache directory, then opened with PDFBox. From there the text is extracted, normalized and
 * split into pages, and the outline becomes a flat table of contents. processPDF extracts the
 * whole text (or only page 1) in chunks and lets TextPaginator split it, while
 * processPDFPageByPage extracts one PDF page at a time and hands each to a callback as it goes.
 * Both entry points first claim the shared active-job slot, cancelling any earlier import, and
 * report progress from 0.1 to 1.0 through the one registered callback. Failures other than
 * cancellation end as an error document rather than an exception.
 */
package com.belbelio.app.tts.data.pdf

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import com.belbelio.app.domain.importing.PdfTextNormalizer
import com.belbelio.app.domain.importing.TextPaginator
import com.belbelio.app.tts.domain.model.DocumentContent
import com.belbelio.app.tts.domain.model.DocumentType
import com.belbelio.app.tts.domain.model.PdfProcessingStatus
import com.belbelio.app.tts.domain.model.PdfTocEntry
import com.belbelio.app.tts.domain.repository.DocumentProcessingProgress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.ArrayList
import java.util.HashMap
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.cos.COSDictionary
import com.tom_roush.pdfbox.cos.COSName
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem
import com.tom_roush.pdfbox.text.PDFTextStripper

/**
 * Each instance keeps one active-job slot and one progress callback, so imports sharing an
 * instance cancel each other and report to the same listener.
 */
class PDFProcessor(
    appContext: Context,
    private val contentResolver: ContentResolver,
    private val cacheDir: File
) {
    init {
        // Runs once per instance in the init block, before any document can be loaded by the
        // methods below.
        PDFBoxResourceLoader.init(appContext.applicationContext)
    }

    /**
     * Number of pages passed to one getText call in extractText; a 45-page range runs as 1-20,
     * 21-40, 41-45.
     */
    private val PAGE_CHUNK_SIZE = 20
    /**
     * With the 16384-byte buffer in copyStream, 64 reads means at most 1 MiB copied between
     * yields.
     */
    private val COPY_READS_PER_YIELD = 64

    /**
     * Read and written only under processingJobLock, by beginProcessing and cancelProcessing.
     */
    @Volatile
    private var activeProcessingJob: Job? = null

    private val processingJobLock = Any()

    /**
     * Volatile so a callback set from one thread is seen by the IO threads that call
     * reportProgress; null means progress is dropped.
     */
    @Volatile
    private var progressCallback: ((DocumentProcessingProgress) -> Unit)? = null

    /**
     * Replaces any earlier callback; passing null stops progress reports for every later import on
     * this instance.
     */
    fun setProgressCallback(callback: ((DocumentProcessingProgress) -> Unit)?) {
        progressCallback = callback
    }

    /**
     * Cancels the job of any previous import and claims the caller's job so a newer import
     * supersedes the older one.
     */
    private suspend fun beginProcessing() {
        // Inside withContext this is the Job of that block, so cancelling it ends the import that
        // claimed it.
        val currentJob = coroutineContext[Job]
        // The lock makes cancel-and-replace one step, so of two imports starting together the
        // later one always ends up as the active job.
        synchronized(processingJobLock) {
            (activeProcessingJob)?.takeIf { it !== currentJob }
                ?.cancel(CancellationException("Superseded by a newer PDF import"))
            // The takeIf above keeps a job from cancelling itself when it claims the slot a second
            // time.
            activeProcessingJob = currentJob
        }
    }

    /**
     * Cancels only the most recently claimed job, or does nothing if none was claimed; the import
     * stops at its next ensureActive, yield or suspension point.
     */
    fun cancelProcessing() {
        synchronized(processingJobLock) {
            activeProcessingJob?.cancel(CancellationException("PDF processing cancelled"))
        }
    }

    /**
     * With loadFirstPageOnly only page 1 is read and returned as a single page; otherwise
     * TextPaginator decides the split, so returned pages need not match PDF pages. The file is
     * opened twice, once for text and once for the outline.
     */
    suspend fun processPDF(uri: Uri, fileName: String, loadFirstPageOnly: Boolean = false): DocumentContent = withContext(Dispatchers.IO) {
        beginProcessing()
        reportProgress(0.1f, "Starting PDF processing...")
        try {
            val pdfFile = copyToTempFile(uri, fileName)
            // Checks cancellation between the copy and the parse, so a superseded import stops
            // before the costlier extraction.
            currentCoroutineContext().ensureActive()
            val progressMessage = if (loadFirstPageOnly) "Extracting text from first page only..." else "Extracting full text from PDF..."
            reportProgress(0.2f, progressMessage)
            val pageRange = if (loadFirstPageOnly) IntRange(1, 1) else null
            val extractedText = pdfFile.extractText(pageRange)
            val outlineEntries = pdfFile.openDocument().use { it.extractTableOfContents() }
            currentCoroutineContext().ensureActive()
            // Blank text, including a PDF whose page count is 0 (extractText then returns an empty
            // string), ends as ERROR_EXTRACTION with progress set straight to 1.0.
            if (extractedText.isBlank()) {
                val errorMessage = if (loadFirstPageOnly) "No text could be extracted from the first page of this PDF." else "No text could be extracted from this PDF."
                d2.e_2.t(*arrayOf<Any?>())
                reportProgress(1.0f, errorMessage)
                createErrorDocument(fileName, errorMessage, PdfProcessingStatus.ERROR_EXTRACTION)
            } else {
                reportProgress(0.8f, "Processing extracted text...")
                val normalizedText = PdfTextNormalizer.normalize(extractedText)
                val pageLoad = if (loadFirstPageOnly) listOf(normalizedText) else TextPaginator.paginate(normalizedText)
                reportProgress(1.0f, if (loadFirstPageOnly) "First page loaded successfully." else "PDF processing completed successfully.")
                d2.e_2.q(*arrayOf<Any?>(extractedText.length))
                DocumentContent(
                    originalFileName = fileName,
                    fileType = DocumentType.PDF,
                    filePath = pdfFile.absolutePath,
                    pages = pageLoad,
                    fileSize = pdfFile.length(),
                    errorMessage = null,
                    tableOfContents = outlineEntries
                )
            }
        } catch (e: CancellationException) {
            // Rethrown before the catch-all below, which would otherwise turn cancellation into an
            // error document and keep it from reaching the caller.
            throw e
        } catch (e: OutOfMemoryError) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch to become
            // ERROR_TOO_LARGE.
            d2.e_2.u(*arrayOf<Any?>())
            createErrorDocument(
                fileName = fileName,
                errorMessage = "PDF is too large to process safely on this device.",
                pdfStatus = PdfProcessingStatus.ERROR_TOO_LARGE
            )
        } catch (e: PdfEncryptedException) {
            // Raised by openDocument for a password failure or an undecrypted Encrypt dictionary;
            // it must be caught before the generic Exception clause.
            d2.e_2.F(*arrayOf<Any?>())
            createErrorDocument(
                fileName = fileName,
                errorMessage = "PDF is encrypted or password protected.",
                pdfStatus = PdfProcessingStatus.ERROR_ENCRYPTED
            )
        } catch (e: Exception) {
            d2.e_2.u(*arrayOf<Any?>())
            createErrorDocument(
                fileName = fileName,
                errorMessage = "Failed to process PDF: ${e.message ?: "Unknown error"}",
                pdfStatus = PdfProcessingStatus.ERROR
            )
        }
    }

    /**
     * onPageLoaded receives the 1-based page number, that page's normalized text and the page
     * count, in page order, before the next page is read; the result has one entry per PDF page. A
     * failure on any page ends the whole import as an error document, even after earlier pages
     * were delivered.
     */
    suspend fun processPDFPageByPage(uri: Uri, fileName: String, onPageLoaded: suspend (Int, String, Int) -> Unit): DocumentContent = withContext(Dispatchers.IO) {
        beginProcessing()
        reportProgress(0.1f, "Starting page-by-page PDF processing...")
        try {
            val pdfFile = copyToTempFile(uri, fileName)
            currentCoroutineContext().ensureActive()
            reportProgress(0.2f, "Opening PDF document...")
            pdfFile.openDocument().use { doc ->
                val pageCount = doc.documentCatalog.pages.cosObject.getInt(COSName.COUNT, null, 0)
                d2.e_2.q(*arrayOf<Any?>(pageCount, pdfFile.length() / 1024))
                reportProgress(0.25f, "Discovered $pageCount pages, starting extraction...", pageCount)
                val loadedPages = ArrayList<String>()
                val tableOfContents = doc.extractTableOfContents()
                // One stripper is reused for every page; only its start and end page change per
                // iteration.
                val pdfTextStripper = textStripper()
                for (pageIndex in 1..pageCount) {
                    currentCoroutineContext().ensureActive()
                    // Spreads 0.25 to 0.95 over the pages: page 5 of 10 gives 0.25 + 0.5 * 0.7 =
                    // 0.6.
                    val progressValue = 0.25f + (pageIndex.toFloat() / pageCount.toFloat() * 0.7f)
                    reportProgress(progressValue, "Extracting page $pageIndex of $pageCount...", pageCount, pageIndex)
                    try {
                        pdfTextStripper.startPage = pageIndex
                        pdfTextStripper.endPage = pageIndex
                        val pageText = pdfTextStripper.getText(doc) ?: ""
                        loadedPages.add(PdfTextNormalizer.normalize(pageText).also { currentCoroutineContext().ensureActive() })
                        onPageLoaded.invoke(pageIndex, loadedPages.last(), pageCount)
                        // Lets other coroutines on the IO pool run between pages and gives another
                        // cancellation point.
                        yield()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // Wrapped so the error document's message names the failing page; the
                        // outer Exception catch turns it into ERROR status.
                        throw IOException("Failed to extract page $pageIndex of $pageCount", e)
                    }
                }
                currentCoroutineContext().ensureActive()
                reportProgress(1.0f, "All $pageCount pages loaded successfully.")
                DocumentContent(
                    originalFileName = fileName,
                    fileType = DocumentType.PDF,
                    filePath = pdfFile.absolutePath,
                    pages = loadedPages,
                    fileSize = pdfFile.length(),
                    errorMessage = null,
                    tableOfContents = tableOfContents
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: OutOfMemoryError) {
            d2.e_2.u(*arrayOf<Any?>())
            // Unlike processPDF, each failure path here resets progress to 0.0 along with the
            // message.
            reportProgress(0.0f, "PDF is too large to process safely on this device.")
            createErrorDocument(
                fileName = fileName,
                errorMessage = "PDF is too large to process safely on this device.",
                pdfStatus = PdfProcessingStatus.ERROR_TOO_LARGE
            )
        } catch (e: PdfEncryptedException) {
            d2.e_2.F(*arrayOf<Any?>())
            reportProgress(0.0f, "PDF is encrypted or password protected.")
            createErrorDocument(
                fileName = fileName,
                errorMessage = "PDF is encrypted or password protected.",
                pdfStatus = PdfProcessingStatus.ERROR_ENCRYPTED
            )
        } catch (e: Exception) {
            d2.e_2.u(*arrayOf<Any?>())
            reportProgress(0.0f, "Error: ${e.message}")
            createErrorDocument(
                fileName = fileName,
                errorMessage = e.message ?: "Unknown error",
                pdfStatus = PdfProcessingStatus.ERROR
            )
        }
    }

    /**
     * Each call makes a new random-named file in pdf_cache after PdfImportLimits.prune runs on
     * that directory, so parallel imports never share a file. A file: URI is read from its path
     * first; if that returns false, or for any other scheme, the content resolver is used. On any
     * exception the partial file is deleted and the exception rethrown.
     */
    internal suspend fun copyToTempFile(uri: Uri, fileName: String): File = withContext(Dispatchers.IO) {
        val destinationFile = File(cacheDir, "pdf_cache")
        if (!destinationFile.exists()) {
            destinationFile.mkdirs()
        }
        PdfImportLimits.prune(destinationFile)
        val destinationFile2 = File(destinationFile, "${UUID.randomUUID()}.pdf")
        reportProgress(0.15f, "Copying PDF file...")
        try {
            val isFileCopied = if (uri.scheme == "file") {
                copyFromFilePath(uri = uri, destinationFile = destinationFile2)
            } else {
                false
            }
            if (!isFileCopied) {
                copyFromContentResolver(uri = uri, destinationFile = destinationFile2)
            }
            destinationFile2
        } catch (e: Exception) {
            if (destinationFile2.exists()) {
                destinationFile2.delete()
            }
            throw e
        }
    }

    /**
     * Runs the callback on the calling thread, which for every caller here is an IO dispatcher
     * thread; totalPages and currentPage stay null unless given.
     */
    private fun reportProgress(progress: Float, message: String, totalPages: Int? = null, currentPage: Int? = null) {
        progressCallback?.invoke(
            DocumentProcessingProgress(
                progress = progress,
                message = message,
                totalPages = totalPages,
                currentPage = currentPage
            )
        )
    }

    /**
     * Returns false when the URI has no path or the copy fails with an ordinary exception, after
     * deleting the partial file, so copyToTempFile falls back to the content resolver;
     * cancellation and IllegalArgumentException propagate instead.
     */
    private suspend fun copyFromFilePath(uri: Uri, destinationFile: File): Boolean = try {
        val uriPath = File(uri.path ?: return false)
        uriPath.inputStream().use { input ->
            destinationFile.outputStream().use { output ->
                copyStream(input, output, uriPath.length())
            }
        }
        d2.e_2.q(*arrayOf<Any?>())
        true
    } catch (e: CancellationException) {
        throw e
    } catch (e: IllegalArgumentException) {
        throw e
    } catch (e: Exception) {
        d2.e_2.F(*arrayOf<Any?>())
        if (destinationFile.exists()) {
            destinationFile.delete()
        }
        false
    }

    /**
     * A size from the _size column, when the query gives one, is checked against the limit before
     * any byte is copied; a failed query leaves it at -1, so the size is then checked only during
     * the copy. A null input stream becomes an IOException.
     */
    private suspend fun copyFromContentResolver(uri: Uri, destinationFile: File) {
        var contentLength = -1L
        try {
            contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val lengthColumn = cursor.getColumnIndex("_size")
                    if (lengthColumn != -1) {
                        contentLength = cursor.getLong(lengthColumn)
                    }
                }
            }
        } catch (e: Exception) {
            d2.e_2.F(*arrayOf<Any?>())
        }
        // A reported size of 0 is still checked here, but it makes copyStream report a fixed 0.17
        // progress.
        if (contentLength >= 0L) {
            PdfImportLimits.requireWithinLimit(contentLength)
        }
        contentResolver.openInputStream(uri)?.use { input ->
            destinationFile.outputStream().use { output ->
                copyStream(input, output, contentLength)
            }
        } ?: throw IOException("Failed to open input stream for URI: $uri")
        d2.e_2.q(*arrayOf<Any?>())
    }

    /**
     * The running total is checked after every read and before that read is written, so the read
     * that crosses the limit never reaches the output.
     */
    private suspend fun copyStream(input: InputStream, output: OutputStream, contentLength: Long) {
        val dataBuffer = ByteArray(16384)
        var copiedBytes = 0L
        var bytesReadCount: Int
        var readsSinceYield = 0
        while (input.read(dataBuffer).also { bytesReadCount = it } != -1) {
            currentCoroutineContext().ensureActive()
            copiedBytes += bytesReadCount.toLong()
            PdfImportLimits.requireWithinLimit(copiedBytes)
            output.write(dataBuffer, 0, bytesReadCount)
            if (contentLength > 0) {
                // Maps the copy into 0.15 to 0.2: 8 MB of a 16 MB file gives 0.175; the clamp
                // covers a source longer than its reported size.
                val progressValue = 0.15f + (copiedBytes.toFloat() / contentLength.toFloat() * 0.05f)
                reportProgress(progressValue.coerceIn(0.15f, 0.2f), "Copying PDF file...")
            } else {
                reportProgress(0.17f, "Copying PDF file...")
            }
            readsSinceYield++
            if (readsSinceYield >= COPY_READS_PER_YIELD) {
                yield()
                readsSinceYield = 0
            }
        }
    }

    /**
     * A page outside 1 to the page count, or any failure, gives an empty string; the extraction
     * also sends its 0.25 to 0.75 progress reports to the shared callback.
     */
    suspend fun extractSpecificPageFromPDF(pdfFile: File, pageNumber: Int): String = withContext(
        Dispatchers.IO
    ) {
        try {
            val pageRangeSpec = IntRange(pageNumber, pageNumber)
            val extractedText = pdfFile.extractText(pageRangeSpec)
            PdfTextNormalizer.normalize(extractedText)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            d2.e_2.u(*arrayOf<Any?>(pageNumber))
            ""
        }
    }

    /**
     * Parses the file only to read the Count entry, giving 0 when absent; nothing is caught, so
     * PdfEncryptedException and IO errors reach the caller.
     */
    suspend fun getPdfPageCount(pdfFile: File): Int = withContext(Dispatchers.IO) {
        pdfFile.openDocument().use { doc ->
            doc.documentCatalog.pages.cosObject.getInt(COSName.COUNT, null, 0)
        }
    }

    /**
     * Clamps the range to 1 to the page count: 0..3 on a 2-page file reads pages 1 to 2, and a
     * range starting after the last page returns an empty string.
     */
    private suspend fun File.extractText(pageRange: IntRange? = null): String = withContext(Dispatchers.IO) {
        this@extractText.openDocument().use { doc ->
            val totalPages = doc.documentCatalog.pages.cosObject.getInt(COSName.COUNT, null, 0)
            if (totalPages == 0) {
                d2.e_2.E(*arrayOf<Any?>())
                ""
            } else {
                val startPage = pageRange?.first ?: 1
                val finalStartPage = if (startPage < 1) 1 else startPage
                val endPage = pageRange?.last ?: totalPages
                val finalEndPage = if (endPage > totalPages) totalPages else endPage
                if (finalStartPage > finalEndPage) {
                    d2.e_2.E(*arrayOf<Any?>(pageRange, totalPages))
                    ""
                } else {
                    reportProgress(0.25f, "Discovered $totalPages pages, extracting text...", totalPages, finalStartPage)
                    val pdfTextStripper = textStripper()
                    val resultText = StringBuilder()
                    var chunkStart = finalStartPage
                    while (chunkStart <= finalEndPage) {
                        currentCoroutineContext().ensureActive()
                        val chunkEnd = minOf(chunkStart + PAGE_CHUNK_SIZE - 1, finalEndPage)
                        pdfTextStripper.startPage = chunkStart
                        pdfTextStripper.endPage = chunkEnd
                        // Progress moves from 0.3 toward 0.75 by the share of pages already done:
                        // for pages 1 to 45 the three chunks report 0.3, 0.5 and 0.7.
                        val overallProgress = 0.3f + ((chunkStart - finalStartPage).toFloat() / (finalEndPage - finalStartPage + 1).toFloat() * 0.45f)
                        reportProgress(overallProgress, "Extracting text from pages $chunkStart-$chunkEnd...", totalPages, chunkStart)
                        var chunkText = pdfTextStripper.getText(doc) ?: ""
                        resultText.append(chunkText)
                        // pageEnd already puts a newline after each page, so this adds one only
                        // when a chunk's text has none at all, keeping it apart from the next
                        // chunk.
                        if (chunkEnd < finalEndPage && !chunkText.contains("\n")) {
                            resultText.append("\n")
                        }
                        chunkStart = chunkEnd + 1
                        yield()
                    }
                    reportProgress(0.75f, "Text extraction complete.", totalPages)
                    resultText.toString()
                }
            }
        }
    }

    /**
     * The constructor sets the stripper's defaults; only sortByPosition and the separators below
     * are changed, so the line separator is "\n" whatever the platform line separator is.
     */
    private fun textStripper(): PDFTextStripper = PDFTextStripper().apply {
        // Orders text by its place on the page rather than by content stream order.
        sortByPosition = true
        lineSeparator = "\n"
        paragraphStart = "\n\n"
        paragraphEnd = "\n\n"
        pageStart = ""
        pageEnd = "\n"
    }

    /**
     * Loads the whole file with PDFBox; the caller owns the returned document and must close it,
     * which every caller here does with use.
     */
    private fun File.openDocument(): PDDocument {
        val document = try {
            PDDocument.load(this)
        } catch (_: InvalidPasswordException) {
            throw PdfEncryptedException()
        }
        // A dictionary under this trailer key that the parser did not decrypt means the document
        // is still encrypted.
        val metadata = document.document.trailer
        if (metadata?.getDictionaryObject(COSName.ENCRYPT) is COSDictionary && !document.document.isDecrypted) {
            try {
                // Closed here because the caller never receives the document and so cannot close
                // it.
                document.close()
            } catch (_: IOException) {
                d2.e_2.F(*arrayOf<Any?>())
            }
            throw PdfEncryptedException()
        }
        return document
    }

    /**
     * Returns an empty list when the catalog has no Outlines dictionary; the Type entry of that
     * dictionary is set to Outlines before the tree is walked.
     */
    private fun PDDocument.extractTableOfContents(): List<PdfTocEntry> {
        val outlineParent = documentCatalog.let { page ->
            val outlineNode = page.cosObject.getDictionaryObject(COSName.OUTLINES) as? COSDictionary
            outlineNode?.let {
                PDDocumentOutline(it).also { outline ->
                    outline.cosObject.setName(COSName.TYPE, COSName.OUTLINES.name)
                }
            }
        } ?: return emptyList()
        val entries = ArrayList<PdfTocEntry>()
        // Entries come out depth-first, each item before its children, with top-level items at
        // depth 0.
        outlineParent.firstChild?.appendSiblings(this, entries, depth = 0)
        return entries
    }

    /**
     * An error result has an empty file path, no pages and size 0, so the message is its only
     * content.
     */
    private fun createErrorDocument(
        fileName: String,
        errorMessage: String,
        pdfStatus: PdfProcessingStatus
    ): DocumentContent {
        d2.e_2.q(*arrayOf<Any?>(pdfStatus, errorMessage))
        return DocumentContent(
            originalFileName = fileName,
            fileType = DocumentType.PDF,
            filePath = "",
            pages = emptyList(),
            fileSize = 0L,
            errorMessage = errorMessage
        )
    }

    /**
     * Walks the sibling chain in a loop and recurses into each item's children, so recursion depth
     * follows outline nesting rather than the number of siblings.
     */
    private fun PDOutlineItem.appendSiblings(
        document: PDDocument,
        entries: MutableList<PdfTocEntry>,
        depth: Int
    ) {
        var siblingOutline: PDOutlineItem? = this
        while (siblingOutline != null) {
            // A destination that throws while being resolved is treated like a missing one, giving
            // no page.
            val outlineDestination = runCatching {
                siblingOutline.findDestinationPage(document)
            }.getOrNull()
            // 1-based index of the destination page in the page tree; 0 when it cannot be found.
            val outlinePageNumber = outlineDestination?.let { destination ->
                val tree = document.documentCatalog.pages
                // indexOf gives -1 for a page not in the tree, which becomes 0 and so drops the
                // entry.
                val pageIndex = tree.indexOf(destination)
                pageIndex + 1
            } ?: 0
            val titleText = siblingOutline.cosObject.getString(COSName.TITLE)?.trim().orEmpty()
            // Items with a blank title or no page are left out, but their children are still
            // visited at depth + 1.
            if (titleText.isNotBlank() && outlinePageNumber > 0) {
                entries.add(
                    PdfTocEntry(
                        title = titleText,
                        pageNumber = outlinePageNumber,
                        level = depth
                    )
                )
            }
            siblingOutline.firstChild?.appendSiblings(document, entries, depth + 1)
            siblingOutline = siblingOutline.nextSibling
        }
    }
}
