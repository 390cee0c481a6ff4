package com.belbelio.app.tts.domain.usecase

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.belbelio.app.tts.domain.repository.IFileSaverRepository
import o7.LoggerProvider

/**
 * Vérifie si les fichiers MP3 et JSON correspondants à un document source
 * existent déjà dans le stockage média public.
 */
class CheckForExistingMediaUseCase(
    private val fileSaverRepository: IFileSaverRepository,
    private val context: Context // Nécessaire pour résoudre le nom du fichier
) {
    data class Result(val mp3Exists: Boolean, val metadataExists: Boolean)

    /**
     * Extrait le nom de base du fichier (sans extension) à partir d'une URI.
     * Gère les URI content:// et file://.
     *
     * @param uri L'URI de la source de contenu.
     * @return Le nom de base du fichier (ex: "MonDocument") ou null si impossible à déterminer.
     */
    private fun getBaseFileNameFromUri(uri: Uri): String? {
        /**
         * Any failure here (no cursor, no row, no DISPLAY_NAME column, or an exception) falls back
         * to the URI's last path segment. Only the last extension is stripped, so "archive.tar.gz"
         * gives "archive.tar".
         */
        val rawName: String? = try {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val displayNameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (displayNameIndex != -1) cursor.getString(displayNameIndex) else null
                } else {
                    null
                }
            }
        } catch (e: Exception) {
            LoggerProvider.instance.error()
            null
        } ?: uri.lastPathSegment

        // Enlève l'extension du nom de fichier brut
        return rawName?.substringBeforeLast('.')
    }

    /**
     * Exécute la vérification d'existence des fichiers.
     * @param sourceUri L'URI du document.
     * @return Un objet Result indiquant si les fichiers MP3 et métadonnées existent.
     */
    suspend operator fun invoke(sourceUri: Uri): Result {
        val baseFileName = getBaseFileNameFromUri(sourceUri)

        // With no usable name, nothing can be looked up, so both files are reported missing
        // without touching the repository.
        if (baseFileName == null) {
            LoggerProvider.instance.warn()
            return Result(mp3Exists = false, metadataExists = false)
        }

        // For example, "Report.pdf" is checked as "Report.mp3" and "Report.json".
        val desiredMp3Name = "$baseFileName.mp3"
        val desiredJsonName = "$baseFileName.json"

        LoggerProvider.instance.debug()

        // Each lookup is caught on its own, so a failure reports only that file as missing and the
        // other check still runs.
        val mp3Exists = try {
            fileSaverRepository.fileExistsInPublicDirectory(context, desiredMp3Name)
        } catch (e: Exception) {
            LoggerProvider.instance.error()
            false
        }

        val metadataExists = try {
            fileSaverRepository.fileExistsInPublicDirectory(context, desiredJsonName)
        } catch (e: Exception) {
            LoggerProvider.instance.error()
            false
        }

        LoggerProvider.instance.debug()

        return Result(mp3Exists, metadataExists)
    }
}
