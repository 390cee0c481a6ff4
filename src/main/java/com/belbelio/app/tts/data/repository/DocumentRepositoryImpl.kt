/*
 * Keeps one open document's pages, current page and processing status in StateFlows, and fills the
 * pages from a document processor in a background job while also writing them into a cache keyed
 * per document. Loading a URI derives a cache key from the file name and size, sizes the page list
 * with empty placeholders, and then starts a job that extracts pages in order. While that key is
 * still current, each page goes into the flows through addPageIncrementally; otherwise it goes
 * only into the cache. Opening a document whose job is still running restores from the cache
 * instead of starting a second job, and navigation falls back to the cache for pages not yet in
 * memory.
 */
package com.belbelio.app.tts.data.repository

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.belbelio.app.tts.data.scope.ApplicationScopeManager
import com.belbelio.app.tts.data.util.UriPermissionManager
import com.belbelio.app.tts.domain.model.DocumentContent
import com.belbelio.app.tts.domain.model.ProcessingStatus
import com.belbelio.app.tts.domain.repository.IDocumentCacheRepository
import com.belbelio.app.tts.domain.repository.IDocumentProcessor
import com.belbelio.app.tts.domain.repository.IDocumentRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.Koin
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.context.GlobalContext
import timber.log.Timber
import java.util.concurrent.ConcurrentHashMap

/**
 * The injected collaborators resolve lazily on first use through the Koin instance that getKoin
 * returns, so the Koin application must be started before any of them is touched.
 */
class DocumentRepositoryImpl : IDocumentRepository, KoinComponent {

    private val documentProcessor: IDocumentProcessor by inject()
    private val documentCache: IDocumentCacheRepository by inject()
    private val context: Context by inject()

    // Scopes
    private val backgroundProcessingScope = ApplicationScopeManager.backgroundProcessingScope
    /**
     * The background scope runs the long page-extraction jobs, and the document scope runs
     * restores, single cache reads and writes, and the stateIn sharing of the derived flows below.
     */
    private val repositoryScope = ApplicationScopeManager.documentScope

    // Background loading state management
    private val activeLoadingJobs = ConcurrentHashMap<String, Job>()
    /**
     * Maps each cache key to a pair of the last page number handled and the expected total. For
     * example, (4, 10) means page 4 of 10 was just stored. The entry is removed when the job ends
     * or is cancelled.
     */
    private val _backgroundLoadingProgress = MutableStateFlow<Map<String, Pair<Int, Int>>>(emptyMap())


    // Internal mutable state flows
    private val _documentContent = MutableStateFlow<DocumentContent?>(null)
    private val _pages = MutableStateFlow<List<String>>(emptyList())
    private val _currentPageNumber = MutableStateFlow(0)
    private val _processingStatus = MutableStateFlow(ProcessingStatus.PENDING)
    private val _lastGeneratedMp3Path = MutableStateFlow<String?>(null)
    private val _currentDocumentFileName = MutableStateFlow<String?>(null)
    /**
     * Cache key of the document currently shown. Background jobs compare their own key with this
     * value on every page to decide whether a page goes to the UI flows or only to the cache.
     */
    private val _currentCacheKey = MutableStateFlow<String?>(null)
    /**
     * Marks that a cache read for the current page is in flight, so that currentPageText does not
     * launch a second read when it recomputes.
     */
    private val _isLoadingFromCache = MutableStateFlow(false)

    // Implementation of interface StateFlows
    override val backgroundLoadingProgress: StateFlow<Map<String, Pair<Int, Int>>> = _backgroundLoadingProgress.asStateFlow()
    override val documentContent: StateFlow<DocumentContent?> = _documentContent.asStateFlow()
    override val pages: StateFlow<List<String>> = _pages.asStateFlow()
    override val currentPageNumber: StateFlow<Int> = _currentPageNumber.asStateFlow()
    /**
     * Shared eagerly, so its value follows the page list even with no collector; goToPage and
     * isNextPageAvailable depend on that.
     */
    override val totalPages: StateFlow<Int> = _pages.map { it.size }
        .stateIn(repositoryScope, SharingStarted.Eagerly, 0)
    override val processingStatus: StateFlow<ProcessingStatus> = _processingStatus.asStateFlow()
    override val lastGeneratedMp3Path: StateFlow<String?> = _lastGeneratedMp3Path.asStateFlow()
    /**
     * True whenever any page slot exists, including empty placeholders. The page number is
     * combined in only as a trigger.
     */
    override val isPaginationEnabled: StateFlow<Boolean> = combine(_pages, _currentPageNumber) { pages, _ ->
        pages.isNotEmpty()
    }.stateIn(repositoryScope, SharingStarted.WhileSubscribed(), false)
    /**
     * Shared WhileSubscribed, so this value and the ones below track page state only while
     * something collects them; with no collector they keep their last value, which starts at
     * false.
     */
    override val isPreviousPageAvailable: StateFlow<Boolean> = _currentPageNumber.map { it > 1 }
        .stateIn(repositoryScope, SharingStarted.WhileSubscribed(), false)
    /**
     * With page 3 of 5 this gives 3 < 5, so true; on page 5 it gives false. Page 0 of 0 gives
     * false.
     */
    override val isNextPageAvailable: StateFlow<Boolean> = combine(_currentPageNumber, totalPages) { current, total ->
        current < total
    }.stateIn(repositoryScope, SharingStarted.WhileSubscribed(), false)
    /**
     * Picks the text for the 1-based current page, or an empty string. A missing page triggers a
     * cache read whose result updates the pages flow, which makes this combine run again and take
     * the first branch.
     */
    override val currentPageText: StateFlow<String> = combine(_pages, _currentPageNumber, _currentCacheKey, _isLoadingFromCache) { pages, currentPageNumber, cacheKey, isLoadingFromCache ->
        val pageIndex = currentPageNumber - 1
        when {
            pageIndex >= 0 && pageIndex < pages.size && pages[pageIndex].isNotEmpty() -> {
                pages[pageIndex].also { Timber.d("Returning cached content for current page: ${it.length} chars") }
            }
            // This applies only when the slot exists but is still an empty placeholder and no read
            // is running. Example: page 3 of 5 with an empty slot 2 launches
            // loadPageFromCache(key, 3) and shows "" until it lands.
            cacheKey != null && currentPageNumber > 0 && pageIndex >= 0 && pageIndex < pages.size && 
            pages[pageIndex].isEmpty() && !isLoadingFromCache -> {
                Timber.d("Current page is empty but we have cache key, loading from cache")
                // This flag is set before launching, because the flag itself is one of the
                // combined flows and a recompute must see it as true so that it does not launch
                // again.
                _isLoadingFromCache.value = true
                repositoryScope.launch {
                    try {
                        loadPageFromCache(cacheKey, currentPageNumber)
                    } finally {
                        _isLoadingFromCache.value = false
                    }
                }
                "".also { Timber.d("Returning empty while loading current page") }
            }
            else -> {
                "".also { Timber.d("Returning empty for current page ${pages.getOrNull(pageIndex)} of ${pages.size}") }
            }
        }
    }.stateIn(repositoryScope, SharingStarted.WhileSubscribed(), "")
    /**
     * Shared lazily, so text extraction starts at the first collector and then keeps running for
     * the scope's lifetime.
     */
    override val fullText: StateFlow<String> = _documentContent.map { it?.getText() ?: "" }
        .stateIn(repositoryScope, SharingStarted.Lazily, "")

    // Track current file name
    override suspend fun getCurrentDocumentFileName(): String? = _currentDocumentFileName.value

    /**
     * Resets every per-document flow, but not the job map or the progress map. Running jobs keep
     * going and, because the current key becomes null here, from then on they write only to the
     * cache.
     */
    private fun clearDocumentStateInternal() {
        _documentContent.value = null
        _pages.value = emptyList()
        _currentPageNumber.value = 0
        _processingStatus.value = ProcessingStatus.PENDING
        _lastGeneratedMp3Path.value = null
        _currentDocumentFileName.value = null
        _currentCacheKey.value = null
        _isLoadingFromCache.value = false
        Timber.d("DEBUG: Document state cleared.")
    }

    /**
     * Any failure or missing display name falls back to the URI's last path segment. The result is
     * the whole name, so "report.pdf" gives "report.pdf".
     */
    private fun getFileNameFromUri(uri: Uri): String? {
        // This is assigned on every path, including both catch blocks, so the final return needs
        // no default.
        var fileName: String?
        try {
            // Check if we have permission to access this URI
            if (!UriPermissionManager.isUriAccessible(context, uri)) {
                Timber.w("URI is not accessible: $uri")
                // Try to derive filename from URI path even if not accessible
                fileName = uri.lastPathSegment
                Timber.d("Using last path segment as filename: $fileName")
                return fileName
            }

            // Try to get display name from content resolver
            fileName = context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    // getColumnIndex returns -1 when the provider has no display-name column, and
                    // that case falls through to the path segment.
                    val displayNameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (displayNameIndex != -1) {
                        cursor.getString(displayNameIndex)
                    } else null
                } else null
            }
            
            // If we couldn't get a display name, fall back to last path segment
            if (fileName == null) {
                fileName = uri.lastPathSegment
            }
        } catch (e: SecurityException) {
            Timber.e("Security exception accessing URI: $uri")
            // Fall back to last path segment when permission is denied
            fileName = uri.lastPathSegment
        } catch (e: Exception) {
            Timber.e("Error getting filename from URI: $uri")
            fileName = uri.lastPathSegment
        }
        
        return fileName
    }
    
    /**
     * Returns null when the URI is not accessible, the query returns no cursor or no row, the
     * provider has no size column or the size is null, or the query throws; the size only feeds
     * the cache key.
     */
    private fun getFileSizeFromUri(uri: Uri): Long? {
        return try {
            // Check if we have permission to access this URI
            if (!UriPermissionManager.isUriAccessible(context, uri)) {
                Timber.w("URI is not accessible for file size: $uri")
                return null
            }
            
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                    if (sizeIndex != -1 && !cursor.isNull(sizeIndex)) {
                        cursor.getLong(sizeIndex)
                    } else null
                } else null
            }
        } catch (e: SecurityException) {
            Timber.e("Security exception getting file size: $uri")
            null
        } catch (e: Exception) {
            Timber.e("Error getting file size from URI: $uri")
            null
        }
    }

    /**
     * Returns once the extraction job is launched, not when it finishes. Callers learn the outcome
     * through processingStatus, which ends at COMPLETED or ERROR.
     */
    override suspend fun loadDocument(uri: Uri) {
        Timber.d("DEBUG: loadDocument started for URI authority: %s", uri.authority ?: "unknown")
        clearDocumentStateInternal()
        _processingStatus.value = ProcessingStatus.PROCESSING

        // Take persistent permission for this URI if possible
        if (UriPermissionManager.takePersistentPermission(context, uri)) {
            Timber.d("DEBUG: Persistent permission obtained for URI")
        } else {
            Timber.w("WARNING: Failed to obtain persistent permission for URI")
        }

        val fileName = getFileNameFromUri(uri)
        _currentDocumentFileName.value = fileName
        val fileSize = getFileSizeFromUri(uri)
        // Name and size go into the key, so the same URI with a different reported size yields a
        // different key.
        val cacheKey = documentCache.generateCacheKey(uri, fileName, fileSize)
        _currentCacheKey.value = cacheKey

        // Check if background loading is already active for this document
        if (activeLoadingJobs.containsKey(cacheKey)) {
            Timber.d("DEBUG: Background loading already active for this document")
            _processingStatus.value = ProcessingStatus.PROCESSING
            
            // Restore state from cache
            repositoryScope.launch(Dispatchers.IO) {
                restoreStateFromCache(uri, cacheKey, fileName)
            }
            return
        }
        
        // New document - start fresh background processing
        repositoryScope.launch(Dispatchers.IO) {
            try {
                val totalPages = documentProcessor.getPageCount(uri)
                // Zero or a negative count means the processor could not read the document, so no
                // placeholders or job are created.
                if (totalPages <= 0) {
                    Timber.e("Error: Unable to determine page count for document")
                    _processingStatus.value = ProcessingStatus.ERROR
                    return@launch
                }
                withContext(Dispatchers.Main.immediate) {
                    // initializeForIncrementalLoading clears all state, including the cache key
                    // set above, so the key is written again in the same Main block before any
                    // page arrives.
                    initializeForIncrementalLoading(fileName ?: "", totalPages)
                    _currentCacheKey.value = cacheKey
                }
                // This is called from the IO coroutine, but the job it starts runs in the
                // background scope, so it outlives this coroutine.
                launchBackgroundPageCaching(uri, cacheKey, totalPages)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Timber.e("Error starting document load")
                _processingStatus.value = ProcessingStatus.ERROR
            }
        }
    }

    /**
     * Same flow as loadDocument, but the job starts extracting at the requested page. Unlike
     * loadDocument, it throws for an invalid page or an inaccessible URI, after setting ERROR.
     */
    override suspend fun loadDocumentAndGoToPage(uri: Uri, targetPageNumber: Int) {
        Timber.d("DEBUG: loadDocument started for URI: $uri and targetPageNumber: $targetPageNumber")
        if (targetPageNumber < 1) {
            Timber.e("Error: Invalid target page number: $targetPageNumber")
            _processingStatus.value = ProcessingStatus.ERROR
            // Page numbers are 1-based. This check runs before the state is cleared, so the
            // previous document's pages stay while the status reads ERROR.
            throw IllegalArgumentException("Invalid target page number: $targetPageNumber")
        }

        clearDocumentStateInternal()
        _processingStatus.value = ProcessingStatus.PROCESSING

        // Check if we have permission to access this URI
        if (!UriPermissionManager.isUriAccessible(context, uri)) {
            Timber.w("URI is not accessible: $uri")
            _processingStatus.value = ProcessingStatus.ERROR
            throw SecurityException("Document URI is no longer accessible. Please re-select the document.")
        }
        
        // Generate cache key for the document
        val fileName = getFileNameFromUri(uri)
        _currentDocumentFileName.value = fileName
        val fileSize = getFileSizeFromUri(uri)
        val cacheKey = documentCache.generateCacheKey(uri, fileName, fileSize)
        _currentCacheKey.value = cacheKey
        
        // Check if background loading is already active for this document
        if (activeLoadingJobs.containsKey(cacheKey)) {
            Timber.d("DEBUG: Background loading already active for targeted page request")
            _processingStatus.value = ProcessingStatus.PROCESSING
            
            // Restore state from cache, then move to the requested page
            repositoryScope.launch(Dispatchers.IO) {
                restoreStateFromCache(uri, cacheKey, fileName)
                withContext(Dispatchers.Main.immediate) {
                    val pageCount = _pages.value.size
                    // The target is clamped to the restored page count. For example, a target of
                    // 12 with 8 restored slots goes to page 8; with no slots the raw target is
                    // passed on.
                    goToPage(if (pageCount > 0) targetPageNumber.coerceAtMost(pageCount) else targetPageNumber)
                }
            }
            return
        }
        
        // New document - start fresh background processing with targeted loading
        repositoryScope.launch(Dispatchers.IO) {
            try {
                val totalPages = documentProcessor.getPageCount(uri)
                if (totalPages <= 0) {
                    Timber.e("Error: Unable to determine page count for document")
                    _processingStatus.value = ProcessingStatus.ERROR
                    return@launch
                }
                // For example, a target of 7 in a 5-page document starts at page 5. The job
                // extracts only pages from startPage to the end, so earlier pages reach the UI
                // only through the cache.
                val startPage = targetPageNumber.coerceAtMost(totalPages)
                withContext(Dispatchers.Main.immediate) {
                    initializeForIncrementalLoading(fileName ?: "", totalPages)
                    _currentCacheKey.value = cacheKey
                    // Setting a non-zero page here means addPageIncrementally's "first page sets
                    // page 1" rule never fires for this load.
                    _currentPageNumber.value = startPage
                }
                launchBackgroundPageCaching(uri, cacheKey, totalPages, startPage)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Timber.e("Error starting document load at target page")
                _processingStatus.value = ProcessingStatus.ERROR
            }
        }
    }

    /**
     * Only sets the current cache key for the URI; pages, status and the file name stay as they
     * are.
     */
    override suspend fun keyDocumentForCache(uri: Uri) {
        _currentCacheKey.value = documentCache.generateCacheKey(uri, getFileNameFromUri(uri), getFileSizeFromUri(uri))
    }

    /**
     * Runs the processor in the caller's coroutine and fills all pages at once. The page count is
     * 0 for empty output and 1 otherwise, and there is no cache key, so navigation uses only the
     * in-memory pages.
     */
    override suspend fun processText(text: String) {
        Timber.d("DEBUG: processText started, length: %d", text.length)
        clearDocumentStateInternal()
        _processingStatus.value = ProcessingStatus.PROCESSING // Indicate processing starts
        _currentDocumentFileName.value = null // For direct text, filename is not applicable

        try {
            val content = documentProcessor.processText(text)
            Timber.d("DEBUG: Text processing completed. Pages: %d", content.pages.size)
            _documentContent.value = content
            _pages.value = content.pages
            _currentPageNumber.value = if (content.pages.isNotEmpty()) 1 else 0
            _processingStatus.value = ProcessingStatus.COMPLETED
            Timber.d("DEBUG: Text processing successful. Pages: ${content.pages.size}, current page: ${_currentPageNumber.value}")
        } catch (e: Exception) {
            Timber.e("Error processing text")
            _processingStatus.value = ProcessingStatus.ERROR
        }
    }

    /**
     * Replaces the document and pages, then clamps the current page. For example, page 0 with 4
     * pages becomes 1, page 9 with 4 pages becomes 4, and page 3 with no pages becomes 0.
     */
    override suspend fun updateDocument(document: DocumentContent) {
        withContext(Dispatchers.IO) {
            _documentContent.value = document
            _pages.value = document.pages
            if (_currentPageNumber.value == 0 && document.pages.isNotEmpty()) {
                _currentPageNumber.value = 1
            } else if (_currentPageNumber.value > document.pages.size) {
                _currentPageNumber.value = document.pages.size
            }
        }
    }
    override suspend fun updateLastGeneratedMp3Path(path: String?) {
        Timber.d("DEBUG: updateLastGeneratedMp3Path called with path: $path")
        _lastGeneratedMp3Path.value = path
    }
    
    override suspend fun clearDocumentState() {
        clearDocumentStateInternal()
    }
    
    /**
     * Returns the file name, the slot count and the count of non-empty slots. For example, 10
     * slots with 3 filled gives (name, 10, 3). It returns null when there is no name or no slots.
     */
    override fun getPartialDocumentInfo(): Triple<String, Int, Int>? {
        val fileName = _currentDocumentFileName.value
        val totalCount = _pages.value.size
        val successCount = _pages.value.count { it.isNotEmpty() }
        return if (fileName != null && totalCount > 0) {
            Triple(fileName, totalCount, successCount)
        } else null
    }
    
    /**
     * This relies on the WhileSubscribed value of isNextPageAvailable, so it moves only when that
     * flow last saw a later page.
     */
    override fun nextPage() {
        if (isNextPageAvailable.value) {
            _currentPageNumber.update { it + 1 }
            Timber.i("Navigated to next page: ${_currentPageNumber.value}")
        } else {
            Timber.w("Cannot navigate to next page - already at last page")
        }
    }
    
    override fun previousPage() {
        if (isPreviousPageAvailable.value) {
            _currentPageNumber.update { it - 1 }
            Timber.i("Navigated to previous page: ${_currentPageNumber.value}")
        } else {
            Timber.w("Cannot navigate to previous page - already at first page")
        }
    }
    
    /**
     * Navigates to a 1-based page. A page already in memory is shown at once. With a cache key,
     * the page number is set without a bounds check and a cache read is launched; without one, the
     * number must fall within the total.
     */
    override fun goToPage(pageNumber: Int) {
        val currentCacheKey = _currentCacheKey.value
        val currentPages = _pages.value
        val pageIndex = pageNumber - 1
        
        // Check if page is already available
        if (pageIndex >= 0 && pageIndex < currentPages.size && currentPages[pageIndex].isNotEmpty()) {
            _currentPageNumber.value = pageNumber
            Timber.d("Page $pageNumber already available in memory")
            return
        }
        
        // Page not available, need to load it
        if (currentCacheKey != null) {
            // The number is set before the read finishes, so currentPageText shows "" until
            // loadPageFromCache fills the slot, padding the list if the page lies past its end.
            _currentPageNumber.value = pageNumber
            Timber.d("Navigated to page $pageNumber, loading from cache")
            repositoryScope.launch {
                loadPageFromCache(currentCacheKey, pageNumber)
            }
        } else {
            // No cache key available, try direct navigation if within bounds
            if (pageNumber in 1..totalPages.value) {
                _currentPageNumber.value = pageNumber
                Timber.d("Navigated to page $pageNumber directly")
            } else {
                Timber.w("Invalid page number $pageNumber (total pages: ${totalPages.value})")
            }
        }
    }
    
    // Background loading support
    override fun addPageIncrementally(pageNumber: Int, pageText: String, totalExpectedPages: Int) {
        val currentPages = _pages.value.toMutableList()
        
        // Ensure we have enough pages in our list
        while (currentPages.size < pageNumber) {
            currentPages.add("") // Add empty placeholders
        }
        
        // Set the page text
        if (pageNumber > 0 && pageNumber <= currentPages.size) {
            currentPages[pageNumber - 1] = pageText
            // A new list is assigned rather than mutated in place, so the StateFlow sees a
            // different value and emits.
            _pages.value = currentPages
            val currentCacheKey = _currentCacheKey.value
            
            // Cache the page in background
            if (currentCacheKey != null) {
                repositoryScope.launch {
                    documentCache.cachePage(currentCacheKey, pageNumber, pageText, totalExpectedPages)
                }
                updateBackgroundProgress(currentCacheKey, Pair(pageNumber, totalExpectedPages))
            }
            
            Timber.d("Page $pageNumber added to flow, total pages: ${currentPages.size}")
            
            // Set current page to 1 if this is the first page and we haven't set it yet
            if (pageNumber == 1 && _currentPageNumber.value == 0) {
                _currentPageNumber.value = 1
                Timber.d("Setting current page number to 1 for first page")
            }
        }
    }

    /**
     * Clears state first, so a caller that needs a cache key must set it again afterwards; the
     * list starts as totalPages empty slots.
     */
    override fun initializeForIncrementalLoading(fileName: String, totalPages: Int) {
        clearDocumentStateInternal()
        _processingStatus.value = ProcessingStatus.PROCESSING
        _currentDocumentFileName.value = fileName
        
        // Initialize with empty pages
        _pages.value = MutableList(totalPages) { "" }
        _currentPageNumber.value = 0 // Start with 0, will set to 1 when first page arrives
        
        Timber.d("Initialized for incremental loading: $fileName, expecting $totalPages pages")
    }

    /**
     * Marks the load COMPLETED and writes the whole document to the cache under the current key;
     * with no key, nothing is cached.
     */
    override fun completeIncrementalLoading(documentContent: DocumentContent) {
        _documentContent.value = documentContent
        _processingStatus.value = ProcessingStatus.COMPLETED
        
        // Cache the complete document
        val currentCacheKey = _currentCacheKey.value
        if (currentCacheKey != null) {
            repositoryScope.launch {
                documentCache.cacheDocument(currentCacheKey, documentContent)
            }
        }
        
        Timber.d("Incremental loading completed, cached document: ${documentContent.pages.size} pages")
    }
    
    // Background loading management methods
    private fun launchBackgroundPageCaching(uri: Uri, cacheKey: String, totalPages: Int, startPage: Int = 1) {
        // Check if already loading this document
        if (activeLoadingJobs.containsKey(cacheKey)) {
            Timber.d("DEBUG: Background job already active for $cacheKey")
            return
        }
        
        Timber.d("DEBUG: Launching new background page caching for $cacheKey")
        val job = backgroundProcessingScope.launch(Dispatchers.IO) {
            try {
                for (pageNumber in startPage..totalPages) {
                    // A page with no text is skipped: its slot stays empty, and neither the cache
                    // nor the progress is touched for it.
                    val pageText = documentProcessor.extractTextForPage(uri, pageNumber) ?: continue
                    if (_currentCacheKey.value == cacheKey) {
                        withContext(Dispatchers.Main.immediate) {
                            // This runs on Main because addPageIncrementally reads and replaces
                            // _pages without locking; it also caches the page and updates
                            // progress.
                            addPageIncrementally(pageNumber, pageText, totalPages)
                        }
                    } else {
                        documentCache.cachePage(cacheKey, pageNumber, pageText, totalPages)
                        updateBackgroundProgress(cacheKey, Pair(pageNumber, totalPages))
                    }
                }
                // The status is completed only if this document is still shown, so a finished job
                // never changes the status of a different document.
                if (_currentCacheKey.value == cacheKey) {
                    _processingStatus.value = ProcessingStatus.COMPLETED
                }
            } finally {
                activeLoadingJobs.remove(cacheKey)
                updateBackgroundProgress(cacheKey, null)
            }
        }
        // The job is registered only after launch returns. The containsKey check at the top is a
        // separate step from this put.
        activeLoadingJobs[cacheKey] = job
    }
    
    /**
     * Rebuilds the page list for a document whose job is still running. It shows the
     * lowest-numbered cached page, or page 1 freshly extracted when nothing is cached. The status
     * stays PROCESSING, so the running job completes it when it finishes.
     */
    private suspend fun restoreStateFromCache(uri: Uri, cacheKey: String, fileName: String?) {
        try {
            // Use the total page count known from background loading progress if available
            val totalPages = getLoadingProgress(cacheKey)?.second?.takeIf { it > 0 }
                ?: documentProcessor.getPageCount(uri)
            
            if (totalPages > 0) {
                // Initialize basic structure on Main thread
                withContext(Dispatchers.Main.immediate) {
                    _currentDocumentFileName.value = fileName
                    _pages.value = MutableList(totalPages) { "" }
                    _currentCacheKey.value = cacheKey
                    _processingStatus.value = ProcessingStatus.PROCESSING
                }
                
                // Find the first cached page, falling back to extracting page 1
                var firstPage: Pair<Int, String>? = null
                // Each page is looked up in turn until the first hit, so with nothing cached this
                // makes totalPages lookups before falling back.
                for (pageNumber in 1..totalPages) {
                    val pageText = documentCache.getCachedPage(cacheKey, pageNumber)
                    if (pageText != null) {
                        firstPage = Pair(pageNumber, pageText)
                        break
                    }
                }
                if (firstPage == null) {
                    firstPage = documentProcessor.extractTextForPage(uri, 1)?.let { Pair(1, it) }
                }
                
                // Update the UI with the first available page on Main thread
                withContext(Dispatchers.Main.immediate) {
                    firstPage?.let { (pageNumber, pageText) ->
                        val pagesList = MutableList(totalPages) { "" }
                        pagesList[pageNumber - 1] = pageText
                        
                        _pages.value = pagesList
                        _currentPageNumber.value = pageNumber
                    }
                }
                
                Timber.d("DEBUG: State restored from cache, first available page: ${firstPage?.first}")
            } else {
                Timber.e("Error: Unable to determine page count for document")
                _processingStatus.value = ProcessingStatus.ERROR
            }
        } catch (e: CancellationException) {
            throw e // Re-throw cancellation
        } catch (e: Exception) {
            Timber.e("Error restoring state from cache")
            _processingStatus.value = ProcessingStatus.ERROR
        }
    }
    
    private fun updateBackgroundProgress(cacheKey: String, progress: Pair<Int, Int>?) {
        // update retries the copy-and-replace on contention, so concurrent jobs reporting
        // different keys do not lose each other's entries.
        _backgroundLoadingProgress.update { current ->
            val currentProgress = current.toMutableMap()
            if (progress != null) {
                currentProgress[cacheKey] = progress
            } else {
                currentProgress.remove(cacheKey)
            }
            currentProgress
        }
    }
    
    /**
     * Reads on IO and writes the page on Main, padding the list when the page lies past its end,
     * the same way addPageIncrementally does. A cache miss or an error is only logged and leaves
     * the slot empty.
     */
    private suspend fun loadPageFromCache(cacheKey: String, pageNumber: Int) {
        withContext(Dispatchers.IO) {
            try {
                val pageText = documentCache.getCachedPage(cacheKey, pageNumber)
                if (pageText != null) {
                    // Update UI on Main thread
                    withContext(Dispatchers.Main.immediate) {
                        if (pageNumber > 0) {
                            val updatedPages = _pages.value.toMutableList()
                            while (updatedPages.size < pageNumber) {
                                updatedPages.add("")
                            }
                            updatedPages[pageNumber - 1] = pageText
                            _pages.value = updatedPages
                        }
                    }
                } else {
                    Timber.w("Could not load page $pageNumber from cache for navigation")
                }
            } catch (e: Exception) {
                Timber.e("Error loading page $pageNumber from cache for navigation")
            }
        }
    }
    
    override fun getActiveBackgroundJobs(): Set<String> {
        // Returns a copy, so later job starts and ends do not change the set the caller holds.
        return activeLoadingJobs.keys.toSet()
    }
    
    override fun isLoadingInBackground(cacheKey: String): Boolean {
        return activeLoadingJobs.containsKey(cacheKey)
    }
    
    override fun getLoadingProgress(cacheKey: String): Pair<Int, Int>? {
        return _backgroundLoadingProgress.value[cacheKey]
    }
    
    /**
     * Cancels the job and clears its entries at once rather than waiting for the job's finally
     * block; removing a key that is already gone has no effect.
     */
    override fun cancelBackgroundLoading(cacheKey: String) {
        activeLoadingJobs[cacheKey]?.cancel()
        activeLoadingJobs.remove(cacheKey)
        updateBackgroundProgress(cacheKey, null)
        Timber.d("Cancelled background loading for cache key: $cacheKey")
    }

    /**
     * Uses the globally started Koin application and throws IllegalStateException if none is
     * running, which is what the lazy inject delegates above resolve through.
     */
    override fun getKoin(): Koin {
        return GlobalContext.getOrNull() ?: throw IllegalStateException("KoinApplication has not been started")
    }
}
