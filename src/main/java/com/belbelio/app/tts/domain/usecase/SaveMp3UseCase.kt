package com.belbelio.app.tts.domain.usecase

import android.content.Context
import android.net.Uri
import com.belbelio.app.tts.domain.model.FileSaveProgress
import com.belbelio.app.tts.domain.repository.IDocumentRepository
import com.belbelio.app.tts.domain.repository.IFileSaverRepository
import d2.e_2
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import timber.log.Timber

/**
 * Handles the complete process of saving an MP3 from a temporary location
 * (e.g., cache URI) to the app's designated public storage ('Voca' folder).
 * Also handles saving an optional associated JSON metadata file.
 *
 * Uses FileSaverRepository for the final file saving operation.
 * Emits progress updates via a Flow.
 */
class SaveMp3UseCase : KoinComponent {

    // --- Dependency Injection via by lazy ---
    // Repository responsible for saving the final file to public storage
    private val fileSaverRepository: IFileSaverRepository by inject()
    // Repository used to get the current document name
    private val documentRepository: IDocumentRepository by inject()
    // --- End Dependency Injection ---


    /**
     * Executes the MP3 (and optional JSON) saving process.
     *
     * @param context Android context, potentially needed by repository method.
     * @param sourceMp3Uri The URI of the temporary MP3 file obtained from the TTS engine
     * (could be a cache:// or file:// URI).
     * @param sourceJsonUri The URI of the temporary JSON metadata file (optional, can be null).
     * @param desiredFileNameBase Optional base name for the final output files.
     * If null, derives a name (e.g., based on the current document).
     * @return A Flow emitting FileSaveProgress events (InProgress, Success, or Error) related to the saving process.
     */
    operator fun invoke(
        context: Context,
        sourceMp3Uri: Uri,
        sourceJsonUri: Uri?,
        desiredFileNameBase: String? = null
    ): Flow<FileSaveProgress> {

        return flow {
            Timber.d("Use Case invoked with sourceMp3Uri: $sourceMp3Uri")
            emit(FileSaveProgress.InProgress("Starting save..."))

            // Declared outside the try so the finally block can delete whatever was created, even
            // when a later step throws.
            var tempMp3File: File? = null
            var tempJsonFile: File? = null // Initialize as nullable

            try {
                // --- Steps 1-3: Copy source URIs to temporary files in app cache ---
                // Repositories primarily deal with File objects for saving, so copy first.

                // Copy MP3 to temporary file
                emit(FileSaveProgress.InProgress("Preparing file..."))
                // A random name per call keeps concurrent saves from overwriting each other's copy
                // in the cache directory.
                tempMp3File = File(context.cacheDir, "temp_${UUID.randomUUID()}.mp3")
                context.contentResolver.openInputStream(sourceMp3Uri)?.use { inputStream ->
                    FileOutputStream(tempMp3File).use { outputStream ->
                        copyStream(inputStream, outputStream, "MP3")
                    }
                } ?: throw Exception("Could not open input stream for source URI")
                // Verify copy success
                if (!tempMp3File.exists() || tempMp3File.length() == 0L) {
                    // The MP3 is mandatory, so a missing or zero-byte copy aborts the whole save.
                    // The finally block still removes the partial file.
                    throw Exception("Failed to copy source URI to temporary file or file is empty.")
                }
                Timber.d("Temp MP3 copy successful: ${tempMp3File.absolutePath}, Size: ${tempMp3File.length()}")

                // Copy JSON to temporary file (if provided)
                sourceJsonUri?.let { uri ->
                    Timber.d("Source JSON URI provided. Copying JSON source '$uri' to temp file.")
                    emit(FileSaveProgress.InProgress("Preparing metadata file..."))
                    // Unlike the MP3, a JSON failure is never fatal. If the input stream cannot be
                    // opened, no file is created, and the check below takes the failure branch.
                    tempJsonFile = File(context.cacheDir, "temp_${UUID.randomUUID()}.json")
                    context.contentResolver.openInputStream(uri)?.use { inputStream ->
                        FileOutputStream(tempJsonFile).use { outputStream ->
                            copyStream(inputStream, outputStream, "JSON")
                        }
                    } ?: Timber.w("Could not open input stream for JSON source URI.")
                    // Verify copy success
                    if (tempJsonFile!!.exists() && tempJsonFile!!.length() > 0L) {
                        Timber.d("Temp JSON copy successful: ${tempJsonFile!!.absolutePath}, Size: ${tempJsonFile!!.length()}")
                    } else {
                        Timber.w("Temp JSON copy failed or file is empty. Metadata may not be saved.")
                        tempJsonFile?.delete() // Delete empty/failed copy
                        // Clearing the reference skips the JSON save step, and cleanup does not
                        // touch a file that is already deleted.
                        tempJsonFile = null    // Treat as if no JSON was provided
                    }
                }
                // --- End Copying ---


                // --- Step 4: Determine Filename Base ---
                // Use the provided desiredFileNameBase or derive one from the document repository.
                val fileNameBase = desiredFileNameBase
                    ?: documentRepository.getCurrentDocumentFileName() // Suspendable call
                    ?: "VocaAudio_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())}" // Fallback
                // --- End Filename Determination ---


                // --- Step 5: Save MP3 using FileSaverRepository ---
                val mp3FileNameForSave = "$fileNameBase.mp3"
                // The JSON step below uses the same name base and subdirectory, so both files
                // always end up side by side.
                val mp3MimeType = "audio/mpeg"
                Timber.d("Calling FileSaverRepository to save MP3: Name='$mp3FileNameForSave', Mime='$mp3MimeType'")
                emit(FileSaveProgress.InProgress("Saving to Downloads/Voca..."))

                // The source is the temporary copy, which the finally block deletes. The
                // repository must finish reading it before this call returns.
                val finalMp3Uri = fileSaverRepository.saveFileToPublicDirectory(
                    context = context,
                    sourceFile = tempMp3File, // Save the temporary copy
                    targetFileName = mp3FileNameForSave,
                    mimeType = mp3MimeType,
                    // Subdirectory within public Downloads
                    subFolder = "Voca"
                )

                if (finalMp3Uri != null) {
                    Timber.i("MP3 saved successfully to: $finalMp3Uri")
                    // Success is emitted before the JSON step runs. Collectors cannot treat it as
                    // the end of the flow. A later JSON failure is only logged, but an exception
                    // thrown by that save still reaches the catch block and emits Error after
                    // Success.
                    emit(FileSaveProgress.Success(finalMp3Uri)) // Emit success for MP3
                } else {
                    // A null URI is turned into an exception so the catch block produces the
                    // single Error event for it.
                    throw Exception("FileSaverRepository returned null URI.") // Throw to trigger catch block
                }
                // --- End MP3 Saving ---


                // --- Step 6: Save JSON using FileSaverRepository (if applicable) ---
                tempJsonFile?.let { file ->
                    val jsonFileNameForSave = "$fileNameBase.json"
                    val jsonMimeType = "application/json"
                    Timber.d("Calling FileSaverRepository to save JSON: Name='$jsonFileNameForSave', Mime='$jsonMimeType'")
                    // No success event is emitted for JSON; success is implied by the MP3 success event.

                    val finalJsonUri = fileSaverRepository.saveFileToPublicDirectory(
                        context = context,
                        sourceFile = file, // Save the temporary copy
                        targetFileName = jsonFileNameForSave,
                        mimeType = jsonMimeType,
                        // Same subdirectory as the MP3
                        subFolder = "Voca"
                    )

                    if (finalJsonUri != null) {
                        Timber.i("JSON saved successfully to: $finalJsonUri")
                        // No explicit success event emitted for JSON
                    } else {
                        // Log if JSON save failed, but don't throw (MP3 has already been saved)
                        Timber.w("FileSaverRepository failed to save JSON metadata.")
                    }
                }
                // --- End JSON Saving ---

            } catch (exception: Exception) {
                // This catches every Exception from the steps above, including one thrown after
                // Success was emitted.
                Timber.e("Error during save process: ${exception.message}")
                // Emit a generic error for the UI
                emit(FileSaveProgress.Error("Save failed: ${exception.message}", exception))

            } finally {
                // --- Step 7: Clean up temporary files ---
                tempMp3File?.let { file ->
                    if (file.exists()) {
                        if (file.delete()) { Timber.d("Temp file deleted: ${file.absolutePath}") }
                        else { Timber.w("Failed to delete temp file: ${file.absolutePath}") }
                    }
                }
                // This is null when no JSON URI was given or its copy failed and was already
                // removed.
                tempJsonFile?.let { file ->
                    if (file.exists()) {
                        if (file.delete()) { Timber.d("Temp file deleted: ${file.absolutePath}") }
                        else { Timber.w("Failed to delete temp file: ${file.absolutePath}") }
                    }
                }
                // --- End Cleanup ---
            }
        }.catch { exception ->
            // Catch any unexpected flow errors
            Timber.e("Unexpected exception in SaveMp3UseCase flow: ${exception.message}")
            // This is reached only by throwables that the inner catch does not take. Because it
            // sits before flowOn, this emission also runs on the IO dispatcher.
            emit(FileSaveProgress.Error("Unexpected error: ${exception.message}", exception))
        }.flowOn(Dispatchers.IO) // Perform all file I/O on the IO dispatcher
    }
}

/**
 * Copies [input] to [output], logging and rethrowing any failure.
 */
private fun copyStream(
    input: InputStream,
    output: FileOutputStream,
    fileType: String,
) {
    // Neither stream is closed here; the caller owns input and output.
    try {
        input.copyTo(output)
    } catch (e: Exception) {
        e_2.u()
        throw e
    }
}
