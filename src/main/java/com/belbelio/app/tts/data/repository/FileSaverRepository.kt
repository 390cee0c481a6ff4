/*
 * Both save methods turn their input into a stream and pass it to save on the IO dispatcher. save
 * creates a pending Downloads row, writes the bytes and then publishes the row. Lookups query the
 * same collection by display name and, with a subFolder, by the relative path that relativePath
 * also gives saved files. A saved file is therefore found again under the same name and folder.
 * Failures are logged and reported as null.
 */
package com.belbelio.app.tts.data.repository

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import com.belbelio.app.tts.domain.repository.IFileSaverRepository
import java.io.File
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Saves files into the public Downloads collection through MediaStore, under Download/<subFolder>.
 * A lookup without a subFolder matches the name anywhere in Downloads.
 */
class FileSaverRepository : IFileSaverRepository {

    override suspend fun saveFileToPublicDirectory(
        context: Context,
        sourceFile: File,
        targetFileName: String,
        mimeType: String,
        subFolder: String?
    ): Uri? = withContext(Dispatchers.IO) {
        // The source stream is closed by use once save returns or throws.
        sourceFile.inputStream().use { input -> save(context, input, targetFileName, mimeType, subFolder) }
    }

    override suspend fun saveTextToPublicDirectory(
        context: Context,
        textContent: String,
        targetFileName: String,
        mimeType: String,
        subFolder: String?
    ): Uri? = withContext(Dispatchers.IO) {
        save(context, textContent.byteInputStream(), targetFileName, mimeType, subFolder)
    }

    override suspend fun getUriForFileInPublicDirectory(
        context: Context,
        targetFileName: String,
        subFolder: String?
    ): Uri? = withContext(Dispatchers.IO) {
        // Name and path are passed as selection arguments, not written into the selection text.
        val selection = StringBuilder("${MediaStore.MediaColumns.DISPLAY_NAME} = ?")
        val args = mutableListOf(targetFileName)
        if (subFolder != null) {
            selection.append(" AND ${MediaStore.MediaColumns.RELATIVE_PATH} = ?")
            // Stored relative paths end with a slash, so the lookup uses the same relativePath
            // form: subFolder "Voca" matches "Download/Voca/".
            args.add(relativePath(subFolder))
        }
        try {
            context.contentResolver.query(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.MediaColumns._ID),
                selection.toString(),
                args.toTypedArray(),
                null
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    // Only the first matching row is used; with no sort order, which duplicate
                    // that is is left to the provider.
                    ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cursor.getLong(0))
                } else null
            }
        } catch (e: Exception) {
            // A failed query reads as not found, so fileExistsInPublicDirectory then returns
            // false.
            Timber.e(e, "Lookup of $targetFileName in Downloads failed")
            null
        }
    }

    override suspend fun fileExistsInPublicDirectory(
        context: Context,
        targetFileName: String,
        subFolder: String?
    ): Boolean = getUriForFileInPublicDirectory(context, targetFileName, subFolder) != null

    private fun save(context: Context, input: InputStream, targetFileName: String, mimeType: String, subFolder: String?): Uri? {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, targetFileName)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath(subFolder))
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        // The row stays pending, hidden from other apps, until its bytes are written.
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return null
        return try {
            resolver.openOutputStream(uri)?.use { output -> input.copyTo(output) }
                ?: throw IOException("Could not open $uri for writing")
            resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
            Timber.d("Saved $targetFileName to $uri")
            uri
        } catch (e: Exception) {
            Timber.e(e, "Saving $targetFileName to Downloads failed")
            // On any failure the inserted row is deleted, so no partial or still-pending entry is
            // left, and the caller gets null.
            resolver.delete(uri, null, null)
            null
        }
    }

    /**
     * A null or blank subFolder gives the Downloads root, "Download/".
     */
    private fun relativePath(subFolder: String?): String =
        if (subFolder.isNullOrBlank()) "${Environment.DIRECTORY_DOWNLOADS}/"
        else "${Environment.DIRECTORY_DOWNLOADS}/$subFolder/"
}
