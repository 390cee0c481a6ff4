package com.belbelio.app.tts.domain.repository

import android.content.Context
import android.net.Uri
import java.io.File

/**
 * Every operation suspends and takes a Context on each call rather than holding one. Results are
 * nullable or Boolean, so callers must check them before using a saved or found file.
 * saveTextToPublicDirectory is the only method with no default for subFolder, so callers must pass
 * null explicitly to target the base directory.
 */
interface IFileSaverRepository {

    /**
     * Saves a file from the app's internal/cache directory to a public directory.
     *
     * @param context The application context.
     * @param sourceFile The file to save (e.g., from cacheDir).
     * @param targetFileName The desired name for the file in the public directory.
     * @param mimeType The MIME type of the file.
     * @param subFolder Optional subdirectory within the public base directory.
     * @return The URI of the saved file, or null if saving failed.
     */
    suspend fun saveFileToPublicDirectory(
        context: Context,
        sourceFile: File,
        targetFileName: String,
        mimeType: String,
        subFolder: String? = null
    ): Uri?

    /**
     * Saves text content directly to a public directory.
     *
     * @param context The application context.
     * @param textContent The text content to save.
     * @param targetFileName The desired name for the file in the public directory.
     * @param mimeType The MIME type of the file.
     * @param subFolder Optional subdirectory within the public base directory.
     * @return The URI of the saved file, or null if saving failed.
     */
    suspend fun saveTextToPublicDirectory(
        context: Context,
        textContent: String,
        targetFileName: String,
        mimeType: String,
        subFolder: String?
    ): Uri?

    /**
     * Gets an existing file from a public directory by its name and optional subdirectory.
     *
     * @param context The application context.
     * @param targetFileName The name of the file.
     * @param subFolder Optional subdirectory.
     * @return The file URI if found, null otherwise.
     */
    suspend fun getUriForFileInPublicDirectory(
        context: Context,
        targetFileName: String,
        subFolder: String? = null
    ): Uri?

    /**
     * Checks if a file exists in a public directory.
     *
     * @param context The application context.
     * @param targetFileName The name of the file.
     * @param subFolder Optional subdirectory.
     * @return True if the file exists, false otherwise.
     */
    suspend fun fileExistsInPublicDirectory(
        context: Context,
        targetFileName: String,
        subFolder: String? = null
    ): Boolean
}
