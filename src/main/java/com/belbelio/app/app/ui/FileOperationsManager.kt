package com.belbelio.app.app.ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.belbelio.app.tts.domain.repository.IFileSaverRepository
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * File lookups for pairing an MP3 with its JSON timings. A saved pair shares one base name, so
 * "talk.mp3" pairs with "talk.json" in the public directory. Its collaborators come from Koin when
 * first used.
 */
internal class FileOperationsManager : KoinComponent {
    private val context: Context by inject()
    private val fileSaverRepository: IFileSaverRepository by inject()

    val fileMetadataProvider = FileMetadataProvider()

    inner class FileMetadataProvider {
        /**
         * The display name of the MP3 (or its last path segment) with ".json" in place of its
         * extension; null when the URI names no file.
         */
        fun getJsonFileNameForMp3(mp3Uri: Uri): Result<String?> = runCatching {
            val name = context.contentResolver.query(mp3Uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
                ?: mp3Uri.lastPathSegment
            name?.substringBeforeLast('.')?.let { "$it.json" }
        }

        suspend fun searchForFileByName(fileName: String): Result<Uri?> = runCatching {
            fileSaverRepository.getUriForFileInPublicDirectory(context, fileName)
        }
    }
}
