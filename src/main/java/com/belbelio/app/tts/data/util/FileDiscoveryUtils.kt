/*
 * Locates a PDF on shared storage from a remembered file name, an optional byte size and an
 * optional SHA-256 hash of its first 1 KB, and returns a URI for the first match. discoverPdfFile
 * runs up to three searches in a fixed order: a MediaStore files query in four variants, a walk of
 * a few public folders when raw file access is possible, and a query of the Downloads collection.
 * Each search filters candidates by name ignoring case, then by exact size, then by hash. The hash
 * comes from generateContentHash or generateFileContentHash. The object holds no state, and the
 * public helpers extractFileName, getFileSize and generateContentHash produce values in the same
 * form that discoverPdfFile takes as input.
 */
package com.belbelio.app.tts.data.util

import android.Manifest
import android.content.ContentResolver
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import o7.Logger

/**
 * Comprehensive file discovery utilities.
 *
 * Provides multi-layered PDF discovery strategies including:
 * - Content URI search with metadata validation
 * - Physical file system search as fallback
 * - File validation and verification
 */
object FileDiscoveryUtils {

    /**
     * Main discovery function that tries multiple strategies to find a PDF file.
     *
     * @param context Application context
     * @param fileName The original filename we're looking for
     * @param fileSize The original file size in bytes (for validation)
     * @param contentHash Hash of first 1KB for content validation
     * @return Uri of discovered file, or null if not found
     */
    @Throws(IOException::class)
    fun discoverPdfFile(
        context: Context,
        fileName: String?,
        fileSize: Long?,
        contentHash: String?
    ): Uri? {
        // A null name ends the search at once because every later strategy matches on the name;
        // size and hash alone are never searched for.
        if (fileName == null) {
            Logger.debug("FileDiscovery: No original filename provided - cannot search")
            return null
        }

        // Only the first 8 characters of the hash are logged here and 16 below, while the checks
        // compare the full 64-character hex string.
        Logger.info(
            "FileDiscovery: Starting comprehensive PDF discovery for: $fileName " +
                "(size: ${fileSize ?: "unknown"}, hash: ${contentHash?.take(8) ?: "none"})"
        )
        Logger.debug("FileDiscovery: Search parameters:")
        Logger.debug("  - Android API: ${Build.VERSION.SDK_INT} (${Build.VERSION.RELEASE})")
        Logger.debug(
            "  - Device: ${Build.MANUFACTURER} ${Build.MODEL}"
        )
        // Integer division rounds down, so an expected size of 2,500,000 bytes logs as 2441KB.
        Logger.debug("  - Expected file size: ${fileSize?.let { "${it / 1024}KB" } ?: "unknown"}")
        Logger.debug(
            "  - Content hash prefix: ${contentHash?.take(16) ?: "none"}"
        )

        // Check storage permissions first
        if (!hasStoragePermissions(context)) {
            // Missing permissions are only logged and the search still runs; the strategies catch
            // their own query errors and end with null.
            Logger.warn("FileDiscovery: Storage permissions not granted - attempting search anyway")
            Logger.warn(
                "FileDiscovery: Required permissions: ${
                    getRequiredPermissions()
                        .joinToString()
                }"
            )
        } else {
            Logger.debug("FileDiscovery: Storage permissions verified")
        }

        // Strategy 1: Clean filename extraction
        val cleanedFileName = cleanFileName(fileName)
        Logger.debug("FileDiscovery: Cleaned filename: '$fileName' -> '$cleanedFileName'")

        // Strategy 2: Enhanced MediaStore search with comprehensive validation
        Logger.debug("FileDiscovery: Strategy 1 - Enhanced MediaStore search")
        // The strategies run in a fixed order and the first validated URI is returned. All of them
        // search with the name as given, not the cleaned one.
        val mediaStoreUri = searchMediaStoreEnhanced(
            context,
            fileName,
            fileSize,
            contentHash
        )
        // A non-null result here is a content URI in the external files collection, built from the
        // matching row's _ID.
        if (mediaStoreUri != null) {
            Logger.info("✅ FileDiscovery: SUCCESS - Found via enhanced MediaStore: $mediaStoreUri")
            return mediaStoreUri
        }
        // The next block walks folders with java.io.File only below Android 11 or when all-files
        // access is granted. The SDK check comes first, so isExternalStorageManager, which exists
        // from API 30, is never called on older versions.
        Logger.debug("FileDiscovery: Strategy 1 found no match")

        // Strategy 3: Physical file system search (less reliable on Android 11+)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager()) {
            Logger.debug("FileDiscovery: Strategy 2 - Common directories search")
            val fileSystemUri = searchCommonDirectories(
                context,
                fileName,
                fileSize,
                contentHash
            )
            if (fileSystemUri != null) {
                Logger.info("✅ FileDiscovery: SUCCESS - Found via file system search: $fileSystemUri")
                return fileSystemUri
            }
            Logger.debug("FileDiscovery: Strategy 2 found no match")
        } else {
            Logger.debug(
                "FileDiscovery: Strategy 2 - Skipping directory search due to Android 11+ scoped storage"
            )
            Logger.debug("FileDiscovery: All files access not granted")
        }

        // Strategy 4: Alternative MediaStore approach with different query
        Logger.debug("FileDiscovery: Strategy 3 - Alternative MediaStore search")
        // Runs last and queries the Downloads collection rather than the files collection, so a
        // URI found here is built on MediaStore.Downloads.EXTERNAL_CONTENT_URI.
        val alternativeUri = searchMediaStoreAlternative(
            context,
            fileName,
            fileSize,
            contentHash
        )
        if (alternativeUri != null) {
            Logger.info("✅ FileDiscovery: SUCCESS - Found via alternative MediaStore search: $alternativeUri")
            return alternativeUri
        }
        Logger.debug("FileDiscovery: Strategy 3 found no match")

        Logger.warn(
            "❌ FileDiscovery: ALL STRATEGIES FAILED - Could not discover PDF file: $fileName"
        )
        Logger.warn("FileDiscovery: Search summary:")
        Logger.warn("  1. Enhanced MediaStore search - no matches found")
        // The summary re-evaluates the same condition that gated the directory search, so its
        // wording matches what actually ran.
        Logger.warn(
            "  2. Common directories search - ${
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                    !Environment.isExternalStorageManager()
                ) {
                    "skipped (scoped storage)"
                } else {
                    "no matches"
                }
            }"
        )
        Logger.warn("  3. Alternative MediaStore search - no matches found")
        // Null means no strategy produced a validated match. Errors inside strategies are logged
        // and also end as null, so the two cases look the same to the caller.
        return null
    }

    /**
     * Enhanced MediaStore search with comprehensive validation and multiple query strategies.
     */
    private fun searchMediaStoreEnhanced(
        context: Context,
        targetFileName: String,
        targetFileSize: Long?,
        targetContentHash: String?
    ): Uri? {
        // The whole loop sits in one try, so an exception from any query or cursor read ends all
        // remaining variants and the method returns null.
        return try {
            Logger.debug(
                "FileDiscovery: Searching MediaStore for: $targetFileName " +
                    "(size: ${targetFileSize ?: "unknown"}, hash: ${targetContentHash?.take(8) ?: "none"}...)"
            )

            // Try multiple search strategies within MediaStore
            val searchStrategies = listOf(
                // Strategy 1: Exact filename match with PDF mime type
                Triple(
                    "mime_type = ? AND _display_name = ?",
                    arrayOf("application/pdf", targetFileName),
                    "Exact filename + PDF mime type"
                ),

                // Strategy 2: Case-insensitive filename match
                Triple(
                    "mime_type = ? AND LOWER(_display_name) = LOWER(?)",
                    arrayOf("application/pdf", targetFileName),
                    "Case-insensitive filename + PDF mime type"
                ),

                // Strategy 3: Filename contains search
                Triple(
                    "mime_type = ? AND _display_name LIKE ?",
                    arrayOf("application/pdf", "%$targetFileName%"),
                    "Filename contains + PDF mime type"
                ),

                // Strategy 4: Without extension
                Triple(
                    "mime_type = ? AND _display_name LIKE ?",
                    arrayOf(
                        "application/pdf",
                        "%${targetFileName.substringBeforeLast('.', targetFileName)}%"
                    ),
                    "Filename without extension + PDF mime type"
                )
            )

            // The four queries run from narrowest to broadest. The LIKE variants only widen the
            // rows fetched, because every row must still pass isValidCandidate, which demands the
            // full name ignoring case. In the LIKE patterns any % or _ in the file name acts as a
            // wildcard. The fourth variant turns "Report.v2.pdf" into "%Report.v2%", and a name
            // without a dot stays whole. DATA and MIME_TYPE are read only for logging.
            val projection = arrayOf(
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.SIZE,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.MIME_TYPE
            )

            // Each triple destructures into a selection, its arguments and a label. A row accepted
            // by an earlier variant returns before later variants run, while a rejected row can be
            // fetched and rejected again by a later variant.
            for ((selection, selectionArgs, description) in searchStrategies) {
                Logger.debug("FileDiscovery: Trying strategy: $description")
                Logger.debug("  - Query: $selection")
                Logger.debug("  - Args: ${selectionArgs.joinToString { "'$it'" }}")

                // Rows come newest-modified first, so when several rows pass, the most recently
                // modified one is returned. If query returns null, use is skipped and the loop
                // moves on to the next variant.
                context.contentResolver.query(
                    MediaStore.Files.getContentUri("external"),
                    projection,
                    selection,
                    selectionArgs,
                    "${MediaStore.Files.FileColumns.DATE_MODIFIED} DESC"
                )?.use { cursor ->

                    Logger.debug("FileDiscovery: Query returned ${cursor.count} results")

                    // Counts only the rows of this variant, so the log below can tell "no rows"
                    // apart from "rows all rejected".
                    var candidateCount = 0
                    while (cursor.moveToNext()) {
                        candidateCount++
                        val id = cursor.getLong(
                            cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID)
                        )
                        val candidateName = cursor.getString(
                            cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME)
                        )
                        val candidateSize = cursor.getLong(
                            cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE)
                        )
                        val candidateMimeType = cursor.getString(
                            cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE)
                        )
                        val candidateData = cursor.getString(
                            cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA)
                        )

                        Logger.debug(
                            "FileDiscovery: Candidate $candidateCount: $candidateName " +
                                "(${candidateSize / 1024}KB, mime: $candidateMimeType)"
                        )
                        Logger.debug("  - Path: $candidateData")

                        // Validate this candidate
                        if (isValidCandidate(
                                context,
                                id,
                                candidateName,
                                candidateSize,
                                targetFileName,
                                targetFileSize,
                                targetContentHash
                            )
                        ) {
                            // Built from _ID under the same external files collection that was
                            // queried, which is also the URI isValidCandidate opened for hashing.
                            val discoveredUri = Uri.withAppendedPath(
                                MediaStore.Files.getContentUri("external"),
                                id.toString()
                            )
                            Logger.info("✅ FileDiscovery: Found valid candidate: $discoveredUri")
                            // This non-local return from inside use closes the cursor and leaves
                            // the whole method.
                            return discoveredUri
                        } else {
                            Logger.debug("FileDiscovery: Candidate $candidateCount failed validation")
                        }
                    }

                    if (candidateCount == 0) {
                        Logger.debug("FileDiscovery: Strategy '$description' found no candidates")
                    } else {
                        Logger.debug("FileDiscovery: Strategy '$description' checked $candidateCount candidates - none valid")
                    }
                }
            }

            Logger.debug("FileDiscovery: All MediaStore strategies completed without finding valid file")
            null
        } catch (e: Exception) {
            Logger.failure(e, "FileDiscovery: Error in enhanced MediaStore search")
            null
        }
    }

    /**
     * Validate if a candidate file matches our criteria.
     * Returns true if the candidate passes all validation checks.
     */
    private fun isValidCandidate(
        context: Context,
        id: Long,
        candidateName: String,
        candidateSize: Long,
        targetFileName: String,
        targetFileSize: Long?,
        targetContentHash: String?
    ): Boolean {
        // Checks run cheapest first (name, then size, then hash), so the content stream is opened
        // only for rows that already match by name and size. For example, "report.PDF" matches the
        // target "Report.pdf", but "Report (1).pdf" does not, even though a LIKE query fetched it.
        Logger.debug("FileDiscovery: Validating candidate '$candidateName' against target '$targetFileName'")
        Logger.debug("  - Candidate name: '$candidateName' vs target: '$targetFileName'")
        Logger.debug("  - Candidate ID: $id")
        Logger.debug("  - Candidate size: $candidateSize (${candidateSize / 1024}KB)")
        Logger.debug("  - Target name: '$targetFileName'")
        Logger.debug("  - Target size: $targetFileSize")
        Logger.debug("  - Target hash: ${targetContentHash?.take(16) ?: "none"}")

        // Check filename case-insensitively
        if (!candidateName.equals(targetFileName, ignoreCase = true)) {
            Logger.debug("FileDiscovery: ✗ Filename case-insensitive mismatch")
            Logger.debug("  - Expected: $targetFileName")
            Logger.debug("  - Got: $candidateName")
            Logger.debug("FileDiscovery: Rejecting candidate")
            return false
        }
        Logger.debug("FileDiscovery: ✓ Filename check passed (case-insensitive)")

        // Check file size (exact match)
        if (targetFileSize != null) {
            // The size must be equal to the byte; a null target size skips this check entirely.
            if (candidateSize != targetFileSize) {
                Logger.debug(
                    "FileDiscovery: ✗ File size mismatch (even with tolerance)"
                )
                Logger.debug("  - Expected: $targetFileSize bytes (${targetFileSize / 1024}KB)")
                Logger.debug("  - Got: $candidateSize bytes (${candidateSize / 1024}KB)")
                Logger.debug("  - Difference: ${Math.abs(candidateSize - targetFileSize)} bytes")
                return false
            }
            // Reaching this line means the sizes are equal, so the message always picks "exact
            // match".
            Logger.debug("FileDiscovery: ✓ File size check passed (within ${if (candidateSize == targetFileSize) "exact match" else "tolerance"})")
        } else {
            Logger.debug("FileDiscovery: - No target size specified, skipping size check")
        }

        // If content hash is provided, validate it
        if (targetContentHash != null) {
            Logger.debug("FileDiscovery: Validating content hash")
            // Rebuilt from the id because only the id is passed in. The stream is opened through
            // the content resolver, so hashing needs read access to that row.
            val candidateUri = Uri.withAppendedPath(
                MediaStore.Files.getContentUri("external"),
                id.toString()
            )
            val candidateHash = generateContentHash(context.contentResolver, candidateUri)
            // A candidate whose hash cannot be read is not rejected
            if (candidateHash == null) {
                Logger.debug("FileDiscovery: ✗ Could not generate hash for candidate - skipping content check")
            } else if (candidateHash != targetContentHash) {
                Logger.debug("FileDiscovery: ✗ Content hash mismatch - not the same file")
                Logger.debug("  - Expected: $targetContentHash")
                Logger.debug("  - Got: $candidateHash")
                Logger.debug("FileDiscovery: Rejecting candidate")
                return false
            } else {
                Logger.debug("FileDiscovery: ✓ Content hash check passed")
            }
        } else {
            Logger.debug("FileDiscovery: - No target hash specified, skipping content check")
        }

        // When both the target size and the hash are null, the name check alone decides.
        Logger.debug("FileDiscovery: All validation checks passed for candidate")
        return true
    }

    /**
     * Search common directories where PDFs might be stored.
     */
    private fun searchCommonDirectories(
        context: Context,
        targetFileName: String,
        targetFileSize: Long?,
        targetContentHash: String?
    ): Uri? {
        Logger.debug(
            "FileDiscovery: Searching common directories for $targetFileName (hash: ${targetContentHash?.take(8) ?: "none"})"
        )

        // Roots are searched in list order and the first validated file wins; a root that does not
        // exist or is not a directory is skipped without a log line.
        val searchRoots = listOf(
            // External storage Downloads
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            // External storage Documents
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
            // External storage root (common for manual file placement)
            File(Environment.getExternalStorageDirectory(), "Documents"),
            File(Environment.getExternalStorageDirectory(), "Download")
        )

        searchRoots.forEach { root ->
            if (root.exists() && root.isDirectory) {
                Logger.debug("FileDiscovery: Searching directory: ${root.absolutePath}")
                // An exception while walking one root is logged, and the next root is still tried.
                try {
                    val foundFile =
                        findFileInDirectory(
                            root,
                            targetFileName,
                            targetFileSize,
                            targetContentHash,
                            context
                        )
                    if (foundFile != null) {
                        Logger.info("FileDiscovery: Found file: ${foundFile.name} at ${foundFile.absolutePath}")
                        // A non-local return from forEach, so the remaining roots are not
                        // searched.
                        return Uri.fromFile(foundFile)
                    }
                } catch (e: Exception) {
                    Logger.error(e, "FileDiscovery: Error searching directory ${root.absolutePath}")
                }
            }
        }

        return null
    }

    /**
     * Recursively search for a file in a directory tree.
     */
    private fun findFileInDirectory(
        directory: File,
        targetFileName: String,
        targetFileSize: Long?,
        targetContentHash: String?,
        context: Context,
        maxDepth: Int = 2,
        currentDepth: Int = 0
    ): File? {
        // With the default maxDepth of 2, the root is depth 0 and folders down to depth 2 are
        // listed. For example, Download/a/b is scanned, but Download/a/b/c is never opened.
        if (currentDepth > maxDepth) return null

        Logger.debug("FileDiscovery: Scanning directory: ${directory.absolutePath}")

        return try {
            // listFiles gives null for a directory it cannot list, and the safe call then skips
            // the loop. The search is depth-first in listing order: a subfolder listed before the
            // matching file is searched completely first.
            directory.listFiles()?.forEach { file ->
                Logger.debug("FileDiscovery: Checking file: ${file.name}")

                // Check if this is our target file
                if (file.isFile &&
                    file.name.equals(targetFileName, ignoreCase = true) &&
                    file.name.endsWith(".pdf", ignoreCase = true)
                ) {
                    // The name must equal the target ignoring case and also end in .pdf, so a
                    // target name without that suffix can never match in this search.
                    Logger.debug(
                        "FileDiscovery: Potential match found: ${file.name} (${file.length()} bytes)"
                    )

                    // Validate against size if available
                    if (targetFileSize != null && file.length() != targetFileSize) {
                        Logger.debug(
                            "FileDiscovery: File size mismatch: ${file.name} (${file.length()} vs $targetFileSize)"
                        )
                        // return@forEach skips only this entry, and the loop goes on with the
                        // folder's next entry.
                        return@forEach
                    }

                    // Validate against content hash if available
                    if (targetContentHash != null) {
                        Logger.debug("FileDiscovery: Generating hash for file system validation: ${file.name}")
                        // An unreadable file hashes to null, which differs from the non-null
                        // target, so the file is skipped. isValidCandidate, by contrast, keeps a
                        // row whose hash cannot be read.
                        val fileHash = generateFileContentHash(file)
                        if (fileHash != targetContentHash) {
                            Logger.debug("FileDiscovery: Content hash mismatch for file system file: ${file.name}")
                            return@forEach
                        }
                        Logger.debug("FileDiscovery: ✓ Content hash validated for file system file: ${file.name}")
                    }

                    Logger.info(
                        "FileDiscovery: ✅ Validated file system match: ${file.name} (${file.absolutePath})"
                    )
                    // A non-local return from forEach, which hands the file back up through every
                    // recursion level.
                    return file
                }

                // Recursively search subdirectories
                if (file.isDirectory && currentDepth < maxDepth) {
                    // The recursive call passes maxDepth unchanged and currentDepth + 1. The depth
                    // check at the top of the method is a second guard, since this branch already
                    // requires currentDepth < maxDepth.
                    val result = findFileInDirectory(
                        file,
                        targetFileName,
                        targetFileSize,
                        targetContentHash,
                        context,
                        maxDepth,
                        currentDepth + 1
                    )
                    if (result != null) return result
                }
            }
            null
        } catch (e: Exception) {
            // An exception here abandons the rest of this directory, and the caller's loop
            // continues with its next entry.
            Logger.error(e, "FileDiscovery: Error accessing directory ${directory.absolutePath}")
            null
        }
    }

    /**
     * Alternative MediaStore search using different query approach and broader criteria.
     */
    private fun searchMediaStoreAlternative(
        context: Context,
        targetFileName: String,
        targetFileSize: Long?,
        targetContentHash: String?
    ): Uri? {
        Logger.debug("FileDiscovery: Searching MediaStore alternative approach for: $targetFileName")

        // Runs one query on the Downloads collection with a contains pattern on the display name,
        // then applies the exact-name, .pdf suffix, size and hash filters in code.
        try {
            // Search the Downloads collection by name, then filter the results
            val projection = arrayOf(
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.SIZE
            )

            // Newest-modified rows come first, so the most recently modified row that passes is
            // returned.
            val sortOrder = "${MediaStore.Files.FileColumns.DATE_MODIFIED} DESC"

            // Query the Downloads collection
            context.contentResolver.query(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                projection,
                "${MediaStore.Downloads.DISPLAY_NAME} LIKE ?",
                arrayOf("%$targetFileName%"),
                sortOrder
            )?.use { cursor ->

                while (cursor.moveToNext()) {
                    val id = cursor.getLong(
                        cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID)
                    )
                    val displayName = cursor.getString(
                        cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME)
                    )
                    val candidateSize = cursor.getLong(
                        cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE)
                    )

                    Logger.debug("FileDiscovery: Alternative search found: $displayName (${candidateSize / 1024}KB)")

                    // Apply same validation logic
                    if (displayName.equals(targetFileName, ignoreCase = true) &&
                        displayName.endsWith(".pdf", ignoreCase = true)
                    ) {
                        // Check file size (exact match)
                        if (targetFileSize != null && candidateSize != targetFileSize) {
                            // continue moves to the next cursor row in the same while loop, which
                            // runs inside the inline use block.
                            Logger.debug("FileDiscovery: ✗ Alternative size check failed (with tolerance)")
                            continue
                        }

                        // Built under MediaStore.Downloads.EXTERNAL_CONTENT_URI rather than the
                        // files collection used by the first search.
                        val discoveredUri = Uri.withAppendedPath(
                            MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                            id.toString()
                        )

                        // Check content hash if available
                        if (targetContentHash != null &&
                            generateContentHash(context.contentResolver, discoveredUri) != targetContentHash
                        ) {
                            // Here a hash that cannot be read (null) counts as a mismatch, so such
                            // a row is skipped, whereas the first MediaStore search keeps such
                            // rows.
                            Logger.debug("FileDiscovery: ✗ Alternative content hash check failed")
                            continue
                        }

                        Logger.info("✅ FileDiscovery: Alternative MediaStore search found: $discoveredUri")
                        return discoveredUri
                    }
                }
            }
        } catch (e: Exception) {
            // Errors are logged, and the method falls through to return null.
            Logger.failure(e, "FileDiscovery: Error in alternative MediaStore search")
        }

        return null
    }

    /**
     * Clean filename by removing problematic characters and normalizing.
     */
    private fun cleanFileName(fileName: String): String {
        // Trims, collapses each run of whitespace into one space, then replaces each unsafe
        // character separately. For example, "  My  Report:v2.pdf " becomes "My Report_v2.pdf",
        // and "a<>b" becomes "a__b".
        return fileName.trim()
            .replace("[\\s]+".toRegex(), " ")  // Normalize spaces
            .replace("[/\\\\:*?\"<>|]".toRegex(), "_")  // Replace filesystem-unsafe chars
    }

    /**
     * Check if storage permissions are available for file discovery.
     */
    private fun hasStoragePermissions(context: Context): Boolean {
        // From Android 13 on, the images and video permissions set the result. Documents is
        // logged only.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val hasImages = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_MEDIA_IMAGES
            ) == PackageManager.PERMISSION_GRANTED
            val hasVideo = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_MEDIA_VIDEO
            ) == PackageManager.PERMISSION_GRANTED
            val hasDocuments = ContextCompat.checkSelfPermission(
                context,
                "android.permission.READ_MEDIA_DOCUMENTS"
            ) == PackageManager.PERMISSION_GRANTED
            Logger.debug("FileDiscovery: Media permissions - images: $hasImages, video: $hasVideo, documents: $hasDocuments")
            // The permissions listed by getRequiredPermissions decide the result
            hasImages && hasVideo
        } else {
            // Below Android 13 the single READ_EXTERNAL_STORAGE grant decides the result.
            val hasStorage = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
            Logger.debug("FileDiscovery: Storage permission granted: $hasStorage")
            hasStorage
        }
    }

    /**
     * Get list of required permissions for file discovery.
     */
    fun getRequiredPermissions(): Array<String> {
        // Returns, for each version, the same permissions that hasStoragePermissions requires, so
        // granting all of them makes that check return true.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO
            )
        } else {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
    }

    /**
     * Generate content hash from file content for reliable file identification.
     * Uses first 1KB of file content for fast comparison.
     */
    fun generateContentHash(contentResolver: ContentResolver, uri: Uri): String? {
        return try {
            // openInputStream may give null, in which case the method returns null without
            // logging.
            contentResolver.openInputStream(uri)?.use { inputStream ->
                val buffer = ByteArray(1024) // Read first 1KB
                // A single read fills at most 1024 bytes, and copyOf trims the buffer to the count
                // actually read, so the digest covers exactly those bytes. A 600-byte file is
                // hashed whole. An empty stream returns -1 and yields null.
                val bytesRead = inputStream.read(buffer)
                if (bytesRead > 0) {
                    buffer.copyOf(bytesRead).sha256()
                } else {
                    null
                }
            }
        } catch (e: Exception) {
            // Any failure, such as a denied read, yields null. The callers treat null differently:
            // isValidCandidate keeps the row, while searchMediaStoreAlternative skips it.
            Logger.error(e, "FileDiscovery: Error generating content hash for $uri")
            null
        }
    }

    /**
     * Generate content hash from File object for filesystem validation.
     */
    private fun generateFileContentHash(file: File): String? {
        return try {
            // Computes the same first-1KB digest as generateContentHash but reads through java.io.
            // A file reached by path and the same file reached by content URI therefore give the
            // same string when each read returns the same bytes.
            file.inputStream().use { inputStream ->
                val buffer = ByteArray(1024) // Read first 1KB
                val bytesRead = inputStream.read(buffer)
                if (bytesRead > 0) {
                    buffer.copyOf(bytesRead).sha256()
                } else {
                    null
                }
            }
        } catch (e: Exception) {
            Logger.error(e, "FileDiscovery: Error generating content hash for file ${file.absolutePath}")
            null
        }
    }

    /**
     * SHA-256 digest of the bytes as a lowercase hex string.
     */
    private fun ByteArray.sha256(): String {
        // The 32 digest bytes give 64 characters. %02x writes each byte as two lowercase hex
        // digits, and negative bytes print as their unsigned value, so -1 becomes "ff" and 10
        // becomes "0a".
        return MessageDigest.getInstance("SHA-256")
            .digest(this)
            .joinToString("") { "%02x".format(it) }
    }

    /**
     * Get file size from the size column of the content resolver.
     */
    fun getFileSize(contentResolver: ContentResolver, uri: Uri): Long? {
        return try {
            // A null projection asks for every column, and only the first row is read.
            contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val sizeIndex = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE)
                    if (sizeIndex != -1) {
                        // This non-local return leaves the method. Null results when there is no
                        // row, no SIZE column or an exception.
                        return cursor.getLong(sizeIndex)
                    }
                }
            }
            null
        } catch (e: Exception) {
            Logger.error(e, "FileDiscovery: Error getting file size for $uri")
            null
        }
    }

    /**
     * Extract filename from content URI using multiple strategies.
     */
    fun extractFileName(contentResolver: ContentResolver, uri: Uri): String? {
        // Tries cursor columns, then URI path segments, then the raw URI string. Every successful
        // path returns its result passed through cleanFileName.
        try {
            // Strategy 1: Query content resolver for name and path columns
            contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    // Columns are tried in this order and the first usable value wins. Some
                    // entries name the same column once by constant and once by literal, which
                    // only repeats a lookup.
                    val candidateColumns = listOf(
                        MediaStore.MediaColumns.DISPLAY_NAME,
                        "_display_name",
                        "display_name",
                        MediaStore.MediaColumns.DATA,
                        "_data",
                        MediaStore.MediaColumns.TITLE,
                        "name"
                    )
                    for (column in candidateColumns) {
                        val columnIndex = cursor.getColumnIndex(column)
                        if (columnIndex != -1) {
                            val value = cursor.getString(columnIndex)
                            if (value != null && value.isNotBlank()) {
                                // Path columns hold a full path; keep only the file name
                                val fileName = if (value.contains("/")) File(value).name else value
                                // A value is accepted if it has a dot or more than 3 characters.
                                // "/storage/x/a.pdf" gives "a.pdf", "abc" is rejected and the next
                                // column is tried, and "abcd" is accepted.
                                if (fileName.isNotBlank() && (fileName.contains(".") || fileName.length > 3)) {
                                    return cleanFileName(fileName)
                                }
                            }
                        }
                    }
                }
            }

            // Strategy 2: Extract from URI path segments
            val pathSegments = uri.pathSegments
            // Segments are scanned from last to first, and the first one with a dot and more than
            // 3 characters is taken. For segments ["document", "book.pdf"] that is "book.pdf".
            for (i in pathSegments.indices.reversed()) {
                val segment = pathSegments[i]
                // Look for segments that might contain our filename
                if (segment.contains(".") && segment.length > 3) {
                    val decoded = segment
                    return cleanFileName(decoded)
                }
            }

            // Try last path segment directly
            val lastSegment = uri.lastPathSegment
            // A last segment longer than 3 characters with no dot gets ".pdf" appended, so "12345"
            // becomes "12345.pdf".
            if (!lastSegment.isNullOrBlank() && lastSegment.length > 3) {
                val decoded = lastSegment

                // If it doesn't have an extension, try adding .pdf
                val finalName =
                    if (!decoded.contains(".")) {
                        "$decoded.pdf"
                    } else {
                        decoded
                    }
                return cleanFileName(finalName)
            }

            // Strategy 3: Parse the last part of the URI string
            val uriString = uri.toString()
            // Takes the text after the last slash with any query string cut off, and uses it only
            // if it contains a dot.
            var lastPart = uriString.substringAfterLast("/")
            // Remove query parameters
            val queryIndex = lastPart.indexOf("?")
            if (queryIndex != -1) {
                lastPart = lastPart.substring(0, queryIndex)
            }
            if (lastPart.isNotBlank() && lastPart.contains(".")) {
                return cleanFileName(lastPart)
            }

            // Null means none of the three strategies yielded a name.
            Logger.warn("FileDiscovery: Could not extract filename from $uri using any strategy")
            return null
        } catch (e: Exception) {
            Logger.error(e, "FileDiscovery: Error in filename extraction for $uri")
            return null
        }
    }

    /**
     * Test discovery system - for debugging purposes.
     * Returns a diagnostic report of permissions and MediaStore access.
     */
    fun testFileDiscovery(context: Context): String {
        // The MediaStore query in the report runs only when hasStoragePermissions is true.
        val hasPermissions = hasStoragePermissions(context)
        val permissionStatus = if (hasPermissions) "✅ GRANTED" else "❌ DENIED"

        val report = buildString {
            appendLine("File Discovery Test Results:")
            appendLine("📱 Android Version: ${Build.VERSION.SDK_INT} (${Build.VERSION.RELEASE})")
            appendLine("🔐 Storage Permissions: $permissionStatus")

            if (hasPermissions) {
                appendLine("📂 Testing MediaStore access...")
                try {
                    // The count reported below covers every PDF row the query returns.
                    context.contentResolver.query(
                        MediaStore.Files.getContentUri("external"),
                        arrayOf(
                            MediaStore.Files.FileColumns._ID,
                            MediaStore.Files.FileColumns.DISPLAY_NAME,
                            MediaStore.Files.FileColumns.SIZE,
                            MediaStore.Files.FileColumns.MIME_TYPE
                        ),
                        "${MediaStore.Files.FileColumns.MIME_TYPE} = ?",
                        arrayOf("application/pdf"),
                        "${MediaStore.Files.FileColumns.DATE_MODIFIED} DESC"
                    )?.use { cursor ->
                        appendLine("📄 Found ${cursor.count} PDF files in MediaStore")
                        // The count line covers every matching row, while this loop lists at most
                        // the first three, newest modified first.
                        var count = 0
                        while (cursor.moveToNext() && count < 3) {
                            val name = cursor.getString(
                                cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME)
                            )
                            val size =
                                cursor.getLong(
                                    cursor.getColumnIndexOrThrow(
                                        MediaStore.Files.FileColumns.SIZE
                                    )
                                )
                            appendLine("  ${count + 1}. $name (${size / 1024}KB)")
                            count++
                        }
                    } ?: appendLine("❌ MediaStore query returned null")
                } catch (e: Exception) {
                    // Errors become a report line instead of propagating, so the method always
                    // returns a string.
                    appendLine("❌ MediaStore access failed: ${e.message}")
                }
            } else {
                appendLine("⚠️ Cannot test MediaStore without permissions")
            }
        }

        return report
    }
}
