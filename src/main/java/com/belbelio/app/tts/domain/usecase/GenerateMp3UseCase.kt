/*
 * Turns the text of the currently loaded document into a shareable MP3 plus a sentence-timings
 * JSON file, and reports progress as a cold Flow. The pages are joined into one text and streamed
 * through the text-to-WAV converter, whose progress fills 0 to 0.5. The resulting WAV is then
 * streamed through the encoder, whose progress fills 0.5 to 1.0. The two collectors hand their
 * results to the later steps through the local variables wavFile, timingMetadata and mp3File.
 * After validation it writes the timings next to the MP3, prunes old files in the cache share
 * folder, and copies both files there under one random name before emitting FileProvider URIs. A
 * failure ends the flow with an Error, cancellation deletes intermediate files, emits Cancelled
 * and rethrows, and the whole block runs on Dispatchers.IO.
 */
package com.belbelio.app.tts.domain.usecase

import android.content.Context
import androidx.core.content.FileProvider
import com.belbelio.app.tts.domain.audio.ILameEncoder
import com.belbelio.app.tts.domain.audio.ITextToWavConverter
import com.belbelio.app.tts.domain.audio.EncodingProgress
import com.belbelio.app.tts.domain.audio.TtsWavProgress
import com.belbelio.app.tts.domain.model.Mp3GenerationProgress
import com.belbelio.app.tts.domain.model.TimingMetadata
import com.belbelio.app.tts.domain.repository.IDocumentRepository
import com.belbelio.app.tts.domain.repository.IFileSaverRepository
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.flowOn
import kotlinx.serialization.json.Json
import org.koin.core.component.KoinComponent
import timber.log.Timber

/**
 * Use case for generating an MP3 file from the currently loaded document.
 * Orchestrates the process of getting text, generating WAV via TTS, encoding WAV to MP3, and cleanup.
 */
class GenerateMp3UseCase(
    private val documentRepository: IDocumentRepository, // To get loaded document text
    private val textToWavConverter: ITextToWavConverter,
    private val lameEncoder: ILameEncoder,
    private val fileSaverRepository: IFileSaverRepository
) : KoinComponent {

    // JSON encoder for the sentence timings file
    private val json = Json {
        // Only encodeToString is called on this instance (for the timings file), and
        // ignoreUnknownKeys affects decoding alone, so it does not change what gets written.
        ignoreUnknownKeys = true
    }
    
    // Timestamp formatter for logging
    private val timestampFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
    
    // Helper function for logging with timestamp
    private fun logWithTimestamp(message: String) {
        // Formats the current wall-clock time, so a message logged at 2:03:07.042 pm appears as
        // "[14:03:07.042] message".
        val timestamp = timestampFormat.format(Date())
        Timber.d("[$timestamp] $message")
    }

    /**
     * Invokes the MP3 generation process.
     *
     * @param context The application context, needed for file operations and sharing.
     * @param outputFileNameBase Optional base name for generated files. If null, the current document's
     * file name is used, or a UUID-based name if there is none.
     * @return A Flow emitting Mp3GenerationProgress updates.
     */
    operator fun invoke(
        context: Context,
        outputFileNameBase: String? = null
    ): Flow<Mp3GenerationProgress> = channelFlow {
        logWithTimestamp("GenerateMp3UseCase invoked - starting MP3 generation process.")
        // These are declared outside the try so the catch blocks at the end can delete whatever
        // partial files exist when generation stops; they are assigned only inside the collector
        // lambdas.
        var wavFile: File? = null
        var timingMetadata: TimingMetadata? = null
        var mp3File: File? = null
        // Used for the total-time log at step 5 and for the elapsed seconds reported when
        // cancelled or failing.
        val startTime = System.currentTimeMillis()

        try {
            logWithTimestamp("Step 1: Retrieving document content from repository.")
            // 1. Get Document Content from DocumentRepository
            val pages = documentRepository.pages.value
            if (pages.isEmpty()) {
                Timber.w("No pages found in the loaded document for MP3 generation.")
                send(Mp3GenerationProgress.Error("No document loaded."))
                return@channelFlow // Exit the channelFlow block
            }

            // Pages are separated by a blank line, so pages "A" and "B" become "A\n\nB".
            val fullText = pages.joinToString("\n\n")
            // The sentence count only feeds the log line below and does not drive any later step.
            val totalSentences = com.belbelio.app.tts.domain.util.SentenceParser
                .parse(fullText)
                .size
            logWithTimestamp("Got ${pages.size} pages, text length: ${fullText.length} chars, ~${totalSentences} sentences")
            // The length includes the page separators, so two pages "Hi" and "Yo" give 6
            // characters and are still rejected as too small.
            if (fullText.length < 10) { // Minimum text length check
                Timber.w("Document content is too small for MP3 generation (%d chars).", fullText.length)
                send(Mp3GenerationProgress.Error("Document content is too small or empty."))
                return@channelFlow // Exit the channelFlow block
            }

            // Priority is the caller's argument, then the repository's current file name, then a
            // random "voca_audio_<uuid>" base.
            val effectiveFileNameBase = outputFileNameBase ?: documentRepository.getCurrentDocumentFileName() ?: "voca_audio_${UUID.randomUUID()}"
            logWithTimestamp("Using filename base: $effectiveFileNameBase")

            // 2. Convert Text to WAV
            logWithTimestamp("Step 2: Starting Text-to-WAV conversion. Text length: ${fullText.length} chars")
            val ttsStartTime = System.currentTimeMillis()
            
            try {
                logWithTimestamp("DEBUG: About to collect textToWavConverter flow.")
                // collectLatest cancels an unfinished handler when the next value arrives, so a
                // slow send of an earlier progress update can be cut short. The Success branch
                // stores its results before suspending, so they survive.
                textToWavConverter.convertTextToWav(context, fullText, effectiveFileNameBase)
                    .collectLatest { wavProgress ->
                        logWithTimestamp("DEBUG: Received TtsWavProgress: ${wavProgress::class.simpleName}")
                        when (wavProgress) {
                            is TtsWavProgress.InProgress -> {
                                // Map WAV progress to the first 50% of total
                                val mappedProgress = wavProgress.progress * 0.5f
                                val elapsedTime = System.currentTimeMillis() - ttsStartTime
                                logWithTimestamp("TTS progress: ${(wavProgress.progress * 100).toInt()}% (${elapsedTime/1000}s) - ${wavProgress.stage}")
                                // For example, converter progress 0.6 is reported as 0.3 overall;
                                // coerceIn keeps out-of-range converter values inside the TTS
                                // half.
                                send(Mp3GenerationProgress.InProgress(mappedProgress.coerceIn(0f, 0.5f), "TTS: ${wavProgress.stage}"))
                            }
                            is TtsWavProgress.Success -> {
                                wavFile = wavProgress.wavFile
                                timingMetadata = wavProgress.timingMetadata
                                val totalTime = System.currentTimeMillis() - ttsStartTime
                                logWithTimestamp("Text-to-WAV conversion SUCCESSFUL after ${totalTime/1000}s: ${wavFile?.absolutePath}, size: ${wavFile?.length() ?: 0} bytes.")
                                logWithTimestamp("Generated ${timingMetadata?.sentences?.size ?: 0} sentence timings.")
                                send(Mp3GenerationProgress.InProgress(0.5f, "WAV generation complete."))
                            }
                            is TtsWavProgress.Error -> {
                                Timber.e(wavProgress.cause, "Text-to-WAV conversion FAILED after ${(System.currentTimeMillis() - ttsStartTime) / 1000}s: ${wavProgress.message}")
                                // Throwing ends the collection and lands in the catch below, which
                                // turns it into a single Error emission and stops the flow.
                                throw IOException("Text-to-WAV failed: ${wavProgress.message}", wavProgress.cause)
                            }
                        }
                    }
                logWithTimestamp("DEBUG: Finished collecting textToWavConverter flow normally.")
            } catch (e: Exception) {
                // Cancellation must pass through untouched so the outer handler can delete files,
                // emit Cancelled and keep cooperative cancellation working.
                if (e is CancellationException) throw e
                Timber.e(e, "Exception during Text-to-WAV flow collection after ${(System.currentTimeMillis() - ttsStartTime) / 1000}s.")
                send(Mp3GenerationProgress.Error("Text-to-WAV failed: ${e.message}", e))
                return@channelFlow // Exit channelFlow
            }
            logWithTimestamp("DEBUG: Passed TextToWavConverter collection block.")

            // Copied into a val because the var is captured by the collector lambda, which
            // prevents smart-casting it to non-null.
            val currentWavFile = wavFile
            if (currentWavFile == null) {
                Timber.e("Internal error: WAV file was not generated despite no error.")
                send(Mp3GenerationProgress.Error("Internal error: WAV file not generated."))
                return@channelFlow // Exit channelFlow
            }

            // Create empty timing metadata if not provided
            var metadata = timingMetadata
            // An empty sentence list still serializes, so a timings file is written even when the
            // converter supplied no timings.
            if (metadata == null) {
                Timber.w("No timing metadata provided from TTS, creating empty metadata.")
                metadata = TimingMetadata(sentences = emptyList())
            }

            // Validate wavFile (e.g., not empty)
            if (currentWavFile.length() == 0L) {
                Timber.e("Generated WAV file is empty: ${currentWavFile.absolutePath}. Aborting MP3 encoding.")
                send(Mp3GenerationProgress.Error("TTS generated an empty WAV file."))
                return@channelFlow
            }

            // 3. Encode WAV to MP3
            logWithTimestamp("Step 3: Starting WAV-to-MP3 encoding with FFmpeg. WAV file size: ${currentWavFile.length()} bytes")
            val encodingStartTime = System.currentTimeMillis()
            
            try {
                logWithTimestamp("DEBUG: About to collect lameEncoder.encodeWavToMp3 flow.")
                // The encoder is told to keep the WAV; this use case deletes it itself after
                // Success and leaves it in place when encoding fails.
                lameEncoder.encodeWavToMp3(currentWavFile, deleteWavOnSuccess = false)
                    .collectLatest { encodingProgress ->
                        logWithTimestamp("DEBUG: Received EncodingProgress: ${encodingProgress::class.simpleName}")
                        when (encodingProgress) {
                            is EncodingProgress.InProgress -> {
                                // Map MP3 progress to the second 50% of total (0.5 to 1.0)
                                val mappedProgress = 0.5f + (encodingProgress.progress * 0.5f)
                                val elapsedTime = System.currentTimeMillis() - encodingStartTime
                                logWithTimestamp("MP3 encoding progress: ${(encodingProgress.progress * 100).toInt()}% (${elapsedTime/1000}s) - ${encodingProgress.stage}")
                                // For example, encoder progress 0.4 maps to 0.5 + 0.2 = 0.7
                                // overall.
                                send(Mp3GenerationProgress.InProgress(mappedProgress.coerceIn(0f, 1.0f), "Encoding: ${encodingProgress.stage}"))
                            }
                            is EncodingProgress.Success -> {
                                mp3File = encodingProgress.mp3File
                                val totalTime = System.currentTimeMillis() - encodingStartTime
                                logWithTimestamp("WAV-to-MP3 encoding SUCCESSFUL after ${totalTime/1000}s: ${mp3File?.absolutePath}, size: ${mp3File?.length() ?: 0} bytes")
                                send(Mp3GenerationProgress.InProgress(1.0f, "MP3 encoding complete."))
                                
                                // Explicitly delete the WAV file after successful MP3 encoding
                                try {
                                    // Deletion problems are only logged, because the MP3 already
                                    // exists; if the file is already gone nothing is logged.
                                    if (currentWavFile.exists() && currentWavFile.delete()) {
                                        logWithTimestamp("Successfully deleted intermediate WAV file: ${currentWavFile.absolutePath}")
                                    } else if (currentWavFile.exists()) {
                                        logWithTimestamp("Could not delete intermediate WAV file: ${currentWavFile.absolutePath}")
                                    }
                                } catch (e: Exception) {
                                    Timber.w(e, "Exception while deleting intermediate WAV file: ${currentWavFile.absolutePath}")
                                }
                            }
                            is EncodingProgress.Error -> {
                                Timber.e(encodingProgress.cause, "WAV-to-MP3 encoding FAILED after ${(System.currentTimeMillis() - encodingStartTime) / 1000}s: ${encodingProgress.message}")
                                // Log the input WAV file before re-throwing the error
                                logWithTimestamp("Preserving potentially problematic WAV input to FFmpeg: ${currentWavFile.absolutePath}")
                                // Like the TTS error path, this is caught just below and reported
                                // as an Error whose message carries the encoder's text.
                                throw IOException("MP3 encoding failed: ${encodingProgress.message}", encodingProgress.cause)
                            }
                        }
                    }
                logWithTimestamp("DEBUG: Finished collecting lameEncoder.encodeWavToMp3 flow normally.")
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                Timber.e(e, "Exception during WAV-to-MP3 flow collection after ${(System.currentTimeMillis() - encodingStartTime) / 1000}s.")
                send(Mp3GenerationProgress.Error("MP3 encoding failed: ${e.message}", e))
                return@channelFlow // Exit channelFlow
            }
            logWithTimestamp("DEBUG: Passed lameEncoder collection block.")

            // Same smart-cast copy as for the WAV file; reaching here with null means the encoder
            // flow completed without a Success.
            val generatedMp3File = mp3File
            if (generatedMp3File == null) {
                Timber.e("Internal error: MP3 file was not generated despite no error.")
                send(Mp3GenerationProgress.Error("Internal error: MP3 file not generated."))
                return@channelFlow // Exit channelFlow
            }

            // Validate mp3File (e.g., not empty)
            if (generatedMp3File.length() == 0L) {
                Timber.e("Generated MP3 file is empty: ${generatedMp3File.absolutePath}")
                send(Mp3GenerationProgress.Error("FFmpeg generated an empty MP3 file."))
                return@channelFlow
            }
            
            // 3.5 Save Timings JSON File Alongside MP3
            val timingsFileName = generatedMp3File.nameWithoutExtension + ".json"
            val timingsFile = File(generatedMp3File.parent, timingsFileName)
            try {
                logWithTimestamp("Step 4: Saving sentence timings to ${timingsFile.absolutePath}")
                val timingsJson = json.encodeToString(TimingMetadata.serializer(), metadata)
                timingsFile.writeText(timingsJson)
                logWithTimestamp("Sentence timings saved successfully.")
            } catch (e: Exception) {
                // When writing fails, no timings file exists, so the copy below is skipped and the
                // emitted timings URI is null.
                Timber.e(e, "Failed to save timings JSON file")
                // Don't fail the whole process, but log the error
            }

            // Total generation time
            val totalTime = System.currentTimeMillis() - startTime
            logWithTimestamp("Step 5: MP3 generation succeeded in ${totalTime/1000}s")
            
            // Cleanup old files in the cache output directory
            val outputDir = File(context.cacheDir, "tts_output")
            outputDir.mkdirs() // Create the directory if it doesn't exist
            // Removes every entry last modified more than SHARE_TTL_MS ago, so a file touched 25
            // hours earlier goes while one from 23 hours earlier stays; listFiles returns null if
            // the path is not a directory, which skips the cleanup.
            outputDir.listFiles()?.filter {
                it.lastModified() < System.currentTimeMillis() - SHARE_TTL_MS
            }?.forEach { 
                it.delete()
            }

            // Generate a new unique name for sharing
            val shareFileName = UUID.randomUUID().toString() + ".mp3"

            // Copy the generated MP3 to the cache directory with the new name
            val cacheWav = File(outputDir, shareFileName)
            // The timings copy reuses the same UUID stem, so the pair is "<uuid>.mp3" and
            // "<uuid>.json".
            val cacheTimingsFileName = cacheWav.nameWithoutExtension + ".json"
            val cacheTimingsFile = File(outputDir, cacheTimingsFileName)
            generatedMp3File.copyTo(cacheWav, overwrite = false)

            // Copy the timings file to the cache directory with the new name
            if (timingsFile.exists()) {
                timingsFile.copyTo(cacheTimingsFile, overwrite = false)
            }

            // Get shareable URIs via FileProvider
            val fileUri = FileProvider.getUriForFile(
                context,
                "com.belbelio.app.fileprovider",
                cacheWav
            )
            
            // Also get URI for timings file
            val timingsFileUri = if (!cacheTimingsFile.exists()) null else try {
                val uri = FileProvider.getUriForFile(
                    context,
                    "com.belbelio.app.fileprovider",
                    cacheTimingsFile
                )
                logWithTimestamp("Got timings file URI: $uri")
                uri
            } catch (e: Exception) {
                Timber.e(e, "Failed to create URI for timings file")
                null
            }
            
            // This is the flow's final emission on the success path.
            send(Mp3GenerationProgress.Success(fileUri!!, timingsFileUri))

        } catch (e: CancellationException) {
            // Both intermediate files are removed before Cancelled is emitted and the exception is
            // rethrown so the collector sees the cancellation.
            Timber.w(e, "GenerateMp3UseCase was cancelled after ${(System.currentTimeMillis() - startTime) / 1000}s for file: $outputFileNameBase")
            wavFile?.delete()
            mp3File?.delete()
            send(Mp3GenerationProgress.Cancelled) // Emit Cancelled state
            throw e // Re-throw CancellationException to honor cooperative cancellation
        } catch (e: Exception) {
            // Only the MP3 is removed here; a WAV produced earlier stays on disk, matching the
            // encoder error path that keeps its input.
            Timber.e(e, "Unexpected error during MP3 generation after ${(System.currentTimeMillis() - startTime) / 1000}s for file: $outputFileNameBase")
            send(Mp3GenerationProgress.Error("MP3 generation failed: ${e.message}", e))
            mp3File?.delete()
        } 
    }.flowOn(Dispatchers.IO) // Run the whole channelFlow on IO dispatcher

    private companion object {
        // 24 × 60 × 60 × 1000 = 86,400,000 ms, the age beyond which files in the share folder are
        // pruned.
        const val SHARE_TTL_MS = 24 * 60 * 60 * 1000L // 24 hours
    }
}
