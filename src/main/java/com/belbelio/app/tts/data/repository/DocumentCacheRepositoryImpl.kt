/*
 * Keeps extracted document text in a local SQLite database so a document does not have to be
 * re-read on each open. A SHA-256 key from the URI, name and size ties one document row to its
 * page rows; callers generate the key first and pass it to every other method. Whole documents are
 * written in one transaction, while single pages can be added one at a time and later read back
 * individually or as a full document. Reads treat a document with missing or gapped pages as
 * absent, and the clear methods remove rows and, for a full clear, the copied PDF files.
 */
package com.belbelio.app.tts.data.repository

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

import com.belbelio.app.tts.data.pdf.PdfImportLimits
import com.belbelio.app.tts.domain.model.CacheStats
import com.belbelio.app.tts.domain.model.DocumentContent
import com.belbelio.app.tts.domain.model.DocumentType
import com.belbelio.app.tts.domain.repository.IDocumentCacheRepository

import java.io.File
import java.io.IOException
import java.security.MessageDigest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import timber.log.Timber

/**
 * Implementation of IDocumentCacheRepository
 * Uses SQLite to persist cached documents and pages
 */
class DocumentCacheRepositoryImpl(
    private val context: Context
) : IDocumentCacheRepository {

    /**
     * Opened lazily through writableDatabase or readableDatabase on each call; every method runs
     * its database work on Dispatchers.IO.
     */
    private val dbHelper = DocumentCacheDbHelper(context)
    /**
     * Directory under the app cache dir holding copied PDFs; only clearAllCache touches it here.
     */
    private val copiedPdfCache = File(context.cacheDir, "pdf_cache")

    // ================================================================================
    // Cache Key Generation
    // ================================================================================

    override suspend fun generateCacheKey(
        uri: Uri,
        fileName: String?,
        fileSize: Long?
    ): String = withContext(Dispatchers.IO) {
        val keyString = buildString {
            append(uri.toString())
            append('|')
            append(fileName ?: "unknown")
            append('|')
            append(fileSize ?: 0L)
        }

        // A new digest per call, because MessageDigest instances are not shared across threads.
        val digest = MessageDigest.getInstance("SHA-256")
        // toByteArray uses UTF-8; the 32-byte SHA-256 result becomes 64 hex characters, since
        // "%02x" on a Byte always yields two digits, negative bytes included.
        val hash = digest.digest(keyString.toByteArray())

        // Convert to hex string
        hash.joinToString("") { "%02x".format(it) }
    }

    // ================================================================================
    // Document Caching
    // ================================================================================

    override suspend fun cacheDocument(cacheKey: String, document: DocumentContent) {
        // Errors are logged and not rethrown, so a failed write just leaves the earlier cached
        // state, as the transaction is rolled back.
        withContext(Dispatchers.IO) {
            val db = dbHelper.writableDatabase

            try {
                // Everything up to endTransaction is one unit; if setTransactionSuccessful is
                // never reached, endTransaction undoes the document row and page changes together.
                db.beginTransaction()

                // Insert/update document entry
                val docValues = ContentValues().apply {
                    put("cache_key", cacheKey)
                    put("file_name", document.originalFileName)
                    put("file_type", document.fileType.name)
                    put("file_path", document.filePath)
                    put("file_size", document.fileSize)
                    // Stored as the list size, so a document written here always passes the
                    // completeness check in getCachedDocument.
                    put("total_pages", document.pages.size)
                    put("cached_date", System.currentTimeMillis())
                    put("error_message", document.errorMessage)
                }

                // Replace lets re-caching the same key overwrite the earlier metadata row instead
                // of failing.
                db.insertWithOnConflict(
                    "documents",
                    null,
                    docValues,
                    SQLiteDatabase.CONFLICT_REPLACE
                )

                // Delete old pages if updating
                db.delete(
                    "pages",
                    "cache_key = ?",
                    arrayOf(cacheKey)
                )

                // Insert all pages
                document.pages.forEachIndexed { index, pageText ->
                    val pageValues = ContentValues().apply {
                        put("cache_key", cacheKey)
                        // Page numbers are 1-based and contiguous, matching the order
                        // getCachedDocument checks for.
                        put("page_number", index + 1)
                        put("page_text", pageText)
                        // page_size is the String length in UTF-16 chars, and getCacheStats sums
                        // it.
                        put("page_size", pageText.length)
                    }
                    db.insert("pages", null, pageValues)
                }

                db.setTransactionSuccessful()
                Timber.d("Cached document: $cacheKey with ${document.pages.size} pages")

            } catch (e: Exception) {
                Timber.e(e, "Error caching document: $cacheKey")
            } finally {
                db.endTransaction()
            }
        }
    }

    /**
     * Stores one page for incremental caching; totalPages is recorded only when this call creates
     * the document row.
     */
    override suspend fun cachePage(
        cacheKey: String,
        pageNumber: Int,
        pageText: String,
        totalPages: Int
    ) {
        // Like cacheDocument, failures are logged and swallowed.
        withContext(Dispatchers.IO) {
            val db = dbHelper.writableDatabase

            try {
                db.beginTransaction()

                // Ensure document entry exists
                val existingDoc = isCached(cacheKey)
                // A missing document row is created with placeholder name "Unknown" and type PDF
                // so pages always have a parent row; an existing row is left unchanged.
                if (!existingDoc) {
                    // Create minimal document entry if it doesn't exist
                    val docValues = ContentValues().apply {
                        put("cache_key", cacheKey)
                        put("file_name", "Unknown")
                        put("file_type", "PDF")
                        put("total_pages", totalPages)
                        put("cached_date", System.currentTimeMillis())
                    }
                    db.insert("documents", null, docValues)
                }

                // Insert/update page
                val pageValues = ContentValues().apply {
                    put("cache_key", cacheKey)
                    put("page_number", pageNumber)
                    put("page_text", pageText)
                    put("page_size", pageText.length)
                }

                // Replace lets a clashing row on a table constraint be overwritten rather than
                // raise an error.
                db.insertWithOnConflict(
                    "pages",
                    null,
                    pageValues,
                    SQLiteDatabase.CONFLICT_REPLACE
                )

                db.setTransactionSuccessful()
                Timber.d("Cached page: $cacheKey page $pageNumber")

            } catch (e: Exception) {
                Timber.e(e, "Error caching page: $cacheKey page $pageNumber")
            } finally {
                db.endTransaction()
            }
        }
    }

    // ================================================================================
    // Cache Retrieval
    // ================================================================================

    override suspend fun getCachedDocument(cacheKey: String): DocumentContent? {
        // Returns null when the document row is absent or its pages are incomplete; only a full,
        // gap-free page set yields content.
        return withContext(Dispatchers.IO) {
            val db = dbHelper.readableDatabase

            // Get document metadata
            val docCursor: Cursor = db.query(
                "documents",
                null,
                "cache_key = ?",
                arrayOf(cacheKey),
                null,
                null,
                null
            )

            if (!docCursor.moveToFirst()) {
                docCursor.close()
                return@withContext null
            }

            val fileName = docCursor.getString(
                docCursor.getColumnIndexOrThrow("file_name")
            )
            // valueOf throws IllegalArgumentException if the stored name is not a DocumentType
            // constant.
            val fileType = DocumentType.valueOf(
                docCursor.getString(
                    docCursor.getColumnIndexOrThrow("file_type")
                )
            )
            val filePath = docCursor.getString(
                docCursor.getColumnIndexOrThrow("file_path")
            )
            val fileSize = docCursor.getLong(
                docCursor.getColumnIndexOrThrow("file_size")
            )
            val errorMessage = docCursor.getString(
                docCursor.getColumnIndexOrThrow("error_message")
            )
            val totalPages = docCursor.getInt(
                docCursor.getColumnIndexOrThrow("total_pages")
            )

            // Closed before the page query so only one cursor is open at a time.
            docCursor.close()

            // Get all pages
            val pageCursor: Cursor = db.query(
                "pages",
                arrayOf(
                    "page_number",
                    "page_text"
                ),
                "cache_key = ?",
                arrayOf(cacheKey),
                null,
                null,
                "page_number ASC"
            )

            val pages = mutableListOf<String>()
            // Rows arrive ordered by page_number, so each must equal the count read so far plus
            // one. Stored pages 1, 2, 4 break at 4, where 3 was expected.
            var contiguous = true
            while (pageCursor.moveToNext()) {
                val pageNumber = pageCursor.getInt(
                    pageCursor.getColumnIndexOrThrow("page_number")
                )
                if (pageNumber != pages.size + 1) {
                    contiguous = false
                    break
                }
                val pageText = pageCursor.getString(
                    pageCursor.getColumnIndexOrThrow("page_text")
                )
                pages.add(pageText)
            }
            pageCursor.close()

            // A document with gaps or fewer pages than total_pages is treated as a miss.
            if (!contiguous || pages.size < totalPages) {
                Timber.w("Document found but pages incomplete: $cacheKey")
                return@withContext null
            }

            // Catches total_pages 0 with no page rows, which passes the check above.
            if (pages.isEmpty()) {
                Timber.w("Document found but no pages: $cacheKey")
                return@withContext null
            }

            DocumentContent(
                originalFileName = fileName,
                fileType = fileType,
                filePath = filePath,
                pages = pages,
                fileSize = fileSize,
                errorMessage = errorMessage
            )
        }
    }

    /**
     * Looks up one page by key and 1-based number; null when that row is absent.
     */
    override suspend fun getCachedPage(cacheKey: String, pageNumber: Int): String? {
        return withContext(Dispatchers.IO) {
            val db = dbHelper.readableDatabase

            val cursor: Cursor = db.query(
                "pages",
                arrayOf("page_text"),
                "cache_key = ? AND page_number = ?",
                arrayOf(cacheKey, pageNumber.toString()),
                null,
                null,
                null
            )

            val pageText = if (cursor.moveToFirst()) {
                cursor.getString(
                    cursor.getColumnIndexOrThrow("page_text")
                )
            } else {
                null
            }

            cursor.close()
            pageText
        }
    }

    /**
     * Counts stored page rows, not total_pages, so a partly cached document reports only what it
     * has.
     */
    override suspend fun getCachedPageCount(cacheKey: String): Int {
        return withContext(Dispatchers.IO) {
            val db = dbHelper.readableDatabase

            val cursor: Cursor = db.query(
                "pages",
                arrayOf("COUNT(*)"),
                "cache_key = ?",
                arrayOf(cacheKey),
                null,
                null,
                null
            )

            val count = if (cursor.moveToFirst()) {
                cursor.getInt(0)
            } else {
                0
            }

            cursor.close()
            count
        }
    }

    /**
     * Checks only the documents table; a key can be cached here yet getCachedDocument still
     * returns null if pages are incomplete.
     */
    override suspend fun isCached(cacheKey: String): Boolean {
        return withContext(Dispatchers.IO) {
            val db = dbHelper.readableDatabase

            val cursor: Cursor = db.query(
                "documents",
                arrayOf("cache_key"),
                "cache_key = ?",
                arrayOf(cacheKey),
                null,
                null,
                null
            )

            // Any matching row counts; the cursor is not moved.
            val exists = cursor.count > 0
            cursor.close()
            exists
        }
    }

    /**
     * True for a stored row at exactly this page number, regardless of the document's
     * completeness.
     */
    override suspend fun isPageCached(cacheKey: String, pageNumber: Int): Boolean {
        return withContext(Dispatchers.IO) {
            val db = dbHelper.readableDatabase

            val cursor: Cursor = db.query(
                "pages",
                arrayOf("page_number"),
                "cache_key = ? AND page_number = ?",
                arrayOf(cacheKey, pageNumber.toString()),
                null,
                null,
                null
            )

            val exists = cursor.count > 0
            cursor.close()
            exists
        }
    }

    // ================================================================================
    // Cache Management
    // ================================================================================

    override suspend fun clearAllCache() {
        // Unlike the other writers, this rethrows after logging so callers learn the clear failed.
        withContext(Dispatchers.IO) {
            val db = dbHelper.writableDatabase

            try {
                db.beginTransaction()

                // Delete all pages
                db.delete("pages", null, null)

                // Delete all documents
                db.delete("documents", null, null)

                // Remove copied PDF files; a failure rolls back the database deletes.
                val pdfCacheCleared = PdfImportLimits.clear(copiedPdfCache)

                // Throwing here skips setTransactionSuccessful, so the two table deletes above are
                // rolled back while the exception propagates.
                if (!pdfCacheCleared) {
                    throw IOException("Some copied PDF cache files could not be removed.")
                }

                db.setTransactionSuccessful()
                Timber.d("Cleared all cache")

            } catch (e: Exception) {
                Timber.e(e, "Error clearing all cache")
                throw e
            } finally {
                db.endTransaction()
            }
        }
    }

    /**
     * Removes rows for one key only; files in the copied PDF directory are left as they are.
     * Failures are logged, not rethrown.
     */
    override suspend fun clearCache(cacheKey: String) {
        withContext(Dispatchers.IO) {
            val db = dbHelper.writableDatabase

            try {
                db.beginTransaction()

                // Delete pages first
                db.delete(
                    "pages",
                    "cache_key = ?",
                    arrayOf(cacheKey)
                )

                // Delete document
                db.delete(
                    "documents",
                    "cache_key = ?",
                    arrayOf(cacheKey)
                )

                db.setTransactionSuccessful()
                Timber.d("Cleared cache: $cacheKey")

            } catch (e: Exception) {
                Timber.e(e, "Error clearing cache: $cacheKey")
            } finally {
                db.endTransaction()
            }
        }
    }

    /**
     * Aggregates in SQL, so each query returns a single row even when the tables are empty.
     */
    override suspend fun getCacheStats(): CacheStats {
        return withContext(Dispatchers.IO) {
            val db = dbHelper.readableDatabase

            // Get total cached documents and dates
            val docCursor: Cursor = db.query(
                "documents",
                arrayOf(
                    "COUNT(*)",
                    "MIN(cached_date)",
                    "MAX(cached_date)"
                ),
                null,
                null,
                null,
                null,
                null
            )

            // COUNT(*) yields 0 on an empty table; the else branch only covers a cursor with no
            // row.
            val totalDocuments = if (docCursor.moveToFirst()) {
                docCursor.getInt(0)
            } else {
                0
            }

            // MIN and MAX of cached_date are NULL when no documents exist, which maps to null
            // dates.
            val oldestEntryDate = if (docCursor.moveToFirst() && !docCursor.isNull(1)) {
                docCursor.getLong(1)
            } else {
                null
            }

            val newestEntryDate = if (docCursor.moveToFirst() && !docCursor.isNull(2)) {
                docCursor.getLong(2)
            } else {
                null
            }

            docCursor.close()

            // Get cache size estimate (sum of all page text sizes)
            val sizeCursor: Cursor = db.query(
                "pages",
                arrayOf("SUM(page_size)"),
                null,
                null,
                null,
                null,
                null
            )

            // SUM is NULL over zero page rows, reported as 0; the total counts characters from
            // page_size, not on-disk bytes.
            val estimatedCacheSize = if (sizeCursor.moveToFirst() && !sizeCursor.isNull(0)) {
                sizeCursor.getLong(0)
            } else {
                0L
            }

            sizeCursor.close()

            // Document count and dates come from the documents table, size from the pages table,
            // read in two separate queries.
            CacheStats(
                totalDocuments = totalDocuments,
                totalSizeBytes = estimatedCacheSize,
                oldestCacheDate = oldestEntryDate,
                newestCacheDate = newestEntryDate
            )
        }
    }
}
