package com.belbelio.app.tts.data.repository

import android.content.ContentResolver
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import java.util.regex.Pattern

/**
 * Retrieves file names for content URIs, trying several name columns
 */
object DocumentMetadataRetriever {

    /**
     * Get file name from URI, with characters unsafe for file names replaced, or null if none is found
     */
    fun getFileName(contentResolver: ContentResolver, uri: Uri): String? {
        // Returns null when the query gives no cursor or no rows. The use block closes the cursor
        // either way.
        return contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val potentialNameColumns = listOf(
                    OpenableColumns.DISPLAY_NAME,
                    "display_name",
                    MediaStore.MediaColumns.DATA,
                    MediaStore.MediaColumns.TITLE,
                    "name"
                )
                var result: String? = null

                // Columns are tried in list order and the first non-blank value wins. Later
                // columns never replace it.
                for (column in potentialNameColumns) {
                    val index = cursor.getColumnIndex(column)
                    if (index != -1) {
                        val columnValue = cursor.getString(index)
                        if (columnValue != null && columnValue.isNotBlank() && result == null) {
                            result = columnValue
                        }
                    }
                }

                // Clean up result if it starts with "/"
                if (result != null && result.startsWith("/")) {
                    // Only one leading slash is removed. A path from DATA keeps its inner slashes,
                    // which the replacement below turns into underscores, so "/sdcard/docs/a.pdf"
                    // becomes "sdcard_docs_a.pdf".
                    result = result.removePrefix("/")
                }

                result
            } else null
        }?.let { fileName ->
            // Clean up file name by removing any potentially problematic characters
            val regex = Pattern.compile("[/\\\\:*?\"<>|]")
            val matcher = regex.matcher(fileName)
            // Each of / \ : * ? " < > | becomes "_" before trimming, so "a:b?.txt" gives
            // "a_b_.txt".
            matcher.replaceAll("_").trim()
        }
    }
}
