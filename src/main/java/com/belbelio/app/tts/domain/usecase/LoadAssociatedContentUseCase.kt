/*
 * Given a source document URI, finds the MP3 and JSON files that share its base name in the public
 * directory, loads sentence timings from the JSON and joins their texts into one full text. The
 * base name comes from the content resolver's DISPLAY_NAME, or else the URI's last path segment,
 * with the extension cut off. Both file lookups run concurrently inside one coroutineScope. The
 * result is null when no name can be found or when either file is missing.
 */
package com.belbelio.app.tts.domain.usecase

import android.content.Context
import android.net.Uri
import com.belbelio.app.tts.domain.model.SentenceTiming
import com.belbelio.app.tts.domain.repository.IDocumentRepository
import com.belbelio.app.tts.domain.repository.IFileSaverRepository
import o7.a_2
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class LoadAssociatedContentUseCase(
    private val fileSaverRepository: IFileSaverRepository,
    @Suppress("UNUSED_PARAMETER") private val documentRepository: IDocumentRepository,
    private val loadSentenceTimingUseCase: LoadSentenceTimingUseCase,
    private val context: Context
) {
    
    /**
     * fullText is the timings' texts joined by spaces, or empty when no timings were loaded.
     */
    data class Result(
        val mp3Uri: Uri?,
        val sentenceTimings: List<SentenceTiming>,
        val fullText: String
    )
    
    suspend operator fun invoke(sourceUri: Uri): Result? {
        val fileName = getBaseFileNameFromUri(sourceUri)
        if (fileName == null) {
            a_2.a.E("LoadAssociatedContentUseCase: Could not determine filename from URI: $sourceUri")
            return null
        }
        
        /**
         * Example: a source named "chapter1.pdf" gives the base "chapter1", so the lookups are
         * "chapter1.mp3" and "chapter1.json".
         */
        val mp3FileName = "$fileName.mp3"
        val metadataFileName = "$fileName.json"
        
        a_2.a.q("LoadAssociatedContentUseCase: Expected MP3 filename: $mp3FileName, Expected JSON filename: $metadataFileName")
        
        /**
         * coroutineScope waits for both async lookups; if one throws, the other is cancelled and
         * the exception propagates out of invoke.
         */
        return coroutineScope {
            val mp3UriDeferred = async {
                fileSaverRepository.getUriForFileInPublicDirectory(context, mp3FileName)
            }
            val metadataUriDeferred = async {
                fileSaverRepository.getUriForFileInPublicDirectory(context, metadataFileName)
            }
            
            val mp3Uri = mp3UriDeferred.await()
            val jsonUri = metadataUriDeferred.await()
            
            if (mp3Uri == null || jsonUri == null) {
                a_2.a.E("LoadAssociatedContentUseCase: Associated files not found. MP3 URI: $mp3Uri, JSON URI: $jsonUri")
                // This leaves only the lambda, so invoke itself returns null.
                return@coroutineScope null
            }
            
            val loadedSentenceTimings = loadSentenceTimingUseCase(jsonUri)
            val calculatedFullText = if (loadedSentenceTimings.isNotEmpty()) {
                // A null text still adds its separator, so ["Hi", null, "Bye"] becomes "Hi  Bye"
                // with two spaces.
                loadedSentenceTimings.joinToString(" ") { it.text ?: "" }
            } else {
                a_2.a.E("LoadAssociatedContentUseCase: No sentence timings found, cannot calculate full text.")
                ""
            }
            
            a_2.a.q("LoadAssociatedContentUseCase: Found MP3: $mp3Uri, Loaded ${loadedSentenceTimings.size} timings.")
            
            Result(mp3Uri = mp3Uri, sentenceTimings = loadedSentenceTimings, fullText = calculatedFullText)
        }
    }
    
    private fun getBaseFileNameFromUri(uri: Uri): String? {
        var fileName: String? = null
        try {
            // The query can return a null cursor, which skips the block; use closes the cursor
            // afterwards.
            context.contentResolver.query(uri, arrayOf(android.provider.MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(android.provider.MediaStore.MediaColumns.DISPLAY_NAME)
                    // getColumnIndex returns -1 when the projection lacks the column.
                    if (nameIndex != -1) {
                        fileName = cursor.getString(nameIndex)
                    }
                }
            }
            if (fileName == null) {
                fileName = uri.lastPathSegment
            }
        } catch (e: Exception) {
            a_2.a.u("LoadAssociatedContentUseCase: Error getting filename from URI: $uri ")
            // Any exception from the query falls back to the last path segment, which may itself
            // be null.
            fileName = uri.lastPathSegment
        }
        // Passing the name as the missing-delimiter value keeps names without a dot whole:
        // "a.b.txt" gives "a.b", "README" stays "README".
        return fileName?.let { it.substringBeforeLast('.', it) }
    }
}
