package com.belbelio.app.tts.data.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.os.Bundle
import android.speech.tts.SynthesisRequest
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import com.belbelio.app.tts.domain.audio.ITextToWavConverter
import com.belbelio.app.tts.domain.audio.TtsWavProgress
import com.belbelio.app.tts.domain.model.SentenceTiming
import com.belbelio.app.tts.domain.model.TextRange
import com.belbelio.app.tts.domain.model.TimingMetadata
import com.belbelio.app.tts.domain.util.SentenceParser
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern
import kotlin.coroutines.Continuation
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.roundToLong
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.suspendCancellableCoroutine
import timber.log.Timber

/**
 * TextToWavConverter
 *
 * Provides functionality to convert text to WAV audio files using Android's TextToSpeech engine.
 * Additionally, responsible for parsing sentences and generating timing metadata for synchronized playback.
 * Handles potential text length limitations by chunking large inputs and concatenating audio results.
 * Emits conversion progress and results via a Flow.
 */
class TextToWavConverter : ITextToWavConverter {

    // Constants for TTS processing and WAV header
    private val sampleRate = 22050
    private val audioFormat = AudioFormat.ENCODING_PCM_16BIT
    private val channelConfig = AudioFormat.CHANNEL_OUT_MONO
    /**
     * Used with sampleRate for the duration estimate; 16-bit mono gives 2 bytes per frame.
     */
    private val bytesPerFrame = 2 // 16 bits per sample -> 2 bytes * 1 channel
    /**
     * Used as the header read size and as part of the minimum valid chunk size.
     */
    private val wavHeaderSize = 44 // Standard WAV header size

    /**
     * Concatenates multiple temporary WAV files into a single destination file.
     * Reads the header from the first file, calculates total data size,
     * writes a new header, and then appends the data from all source files.
     *
     * @param sourceFiles The list of individual WAV chunk files to concatenate.
     * @param destinationFile The final single WAV file to create.
     * @throws IOException If any file operation fails.
     */
    internal fun concatenateWavFiles(sourceFiles: List<File>, destinationFile: File) {
        if (sourceFiles.isEmpty()) {
            throw IOException("No source WAV files provided for concatenation.")
        }

        var totalAudioDataSize = 0L
        val audioDataList = mutableListOf<ByteArray>()
        Timber.d("Concatenating ${sourceFiles.size} WAV files")

        // First pass: read all audio data and calculate total size
        sourceFiles.forEachIndexed { index, file ->
            Timber.d("Processing chunk ${index + 1}/${sourceFiles.size} from: ${file.name} (${file.length()} bytes)")

            FileInputStream(file).use { fis ->
                val header = ByteArray(wavHeaderSize)
                // A file shorter than 44 bytes aborts the whole concatenation rather than being
                // skipped.
                if (fis.read(header) < wavHeaderSize) {
                    throw IOException("Could not read WAV header from ${file.name}")
                }

                // Log header info of each chunk
                try {
                    // Offsets 22, 24 and 34 are channels, sample rate and bits per sample in the
                    // canonical 44-byte layout. These values are only logged and nothing below
                    // depends on them.
                    val buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
                    val channels = buffer.getShort(22).toInt()
                    val sampleRate = buffer.getInt(24)
                    val bitsPerSample = buffer.getShort(34).toInt()
                    Timber.d("WAV Header Info: ${channels}ch, ${sampleRate}Hz, ${bitsPerSample}bit (${file.name})")
                } catch (e: Exception) {
                    Timber.w(e, "Failed to read WAV header info from ${file.name}")
                }

                // copyTo reads everything after the 44 header bytes, so any bytes following the
                // header count as audio data. The buffer starts at no less than 8192 bytes.
                val data = ByteArrayOutputStream(maxOf(8192, fis.available()))
                fis.copyTo(data)
                val chunkData = data.toByteArray()

                // A header-only chunk adds no data but stays in sourceFiles, so it can still
                // supply the header if it is first.
                if (chunkData.isNotEmpty()) {
                    audioDataList.add(chunkData)
                    totalAudioDataSize += chunkData.size
                    Timber.d("Added ${chunkData.size} bytes of audio data from ${file.name}")
                } else {
                    Timber.w("Skipped empty chunk from ${file.name}")
                }
            }
        }

        // Thrown before the destination is opened, so an all-empty input leaves no output file.
        if (totalAudioDataSize == 0L) {
            throw IOException("All source WAV files were empty or contained no data.")
        }

        Timber.d("Writing concatenated WAV file to: ${destinationFile.absolutePath}")

        // Second pass: write new file with corrected header and all audio data
        FileOutputStream(destinationFile).use { fos ->
            // Write the valid header (use the header from the first file)
            FileInputStream(sourceFiles.first()).use { firstFis ->
                val header = ByteArray(wavHeaderSize)
                // The first pass already proved this file has at least 44 bytes, so the read count
                // is not checked again.
                firstFis.read(header)
                // Update the header with the correct total data size
                val updatedHeader = updateWavHeader(header, totalAudioDataSize)
                fos.write(updatedHeader)
                Timber.d("Written updated header with total audio size: $totalAudioDataSize bytes")
            }

            // Write all collected audio data
            audioDataList.forEachIndexed { index, data ->
                fos.write(data)
                Timber.d("Written ${data.size} bytes from chunk ${index + 1}/${audioDataList.size}")
            }
        }

        Timber.d("Successfully concatenated chunks into ${destinationFile.absolutePath} (${destinationFile.length()} bytes)")
    }

    /**
     * Helper to update the 'data' chunk size in a WAV header byte array.
     *
     * @param header The original WAV header bytes.
     * @param totalDataBytes The actual size of the audio data that will follow the header.
     * @return The updated WAV header bytes with the correct size.
     */
    private fun updateWavHeader(header: ByteArray, totalDataBytes: Long): ByteArray {
        // A short header is returned unchanged instead of being patched.
        if (header.size < wavHeaderSize) {
            Timber.e("Invalid header size: ${header.size}, expected at least $wavHeaderSize")
            return header
        }

        val buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)

        // Update the 'ChunkSize' field (bytes 4-7) which refers to the entire file size - 8 bytes
        val newChunkSize = (wavHeaderSize + totalDataBytes - 8).toInt() // Includes header size minus the first 8 bytes (RIFF + size)
        // RIFF size excludes the 8-byte "RIFF"+size prefix. For example, 1,000,000 data bytes give
        // 44 + 1,000,000 - 8 = 1,000,036. toInt keeps the low 32 bits, matching the 32-bit field.
        buffer.putInt(4, newChunkSize)

        // Find and update the 'Subchunk2Size' field, which is often after 'fmt ' chunk (typically at offset 40, but can vary)
        // Let's look for the 'data' chunk identifier more robustly
        var dataChunkOffset = 12 // after RIFF header (4 bytes) + file size (4 bytes) + "WAVE" (4 bytes)
        var dataChunkFound = false

        while (dataChunkOffset < header.size - 8) { // Ensure enough space for chunk ID and size
            val chunkId = String(header, dataChunkOffset, 4, Charsets.US_ASCII)
            val chunkSize = buffer.getInt(dataChunkOffset + 4)

            // Chunk IDs are 4 ASCII bytes and are followed by a 32-bit little-endian size.
            if (chunkId == "data") {
                // Found the data chunk, update its size
                buffer.putInt(dataChunkOffset + 4, totalDataBytes.toInt())
                Timber.d("Updated data chunk size to: ${totalDataBytes.toInt()}")
                dataChunkFound = true
                break
            }

            // Move to next chunk (ID size + 4 bytes for chunk size + data size)
            dataChunkOffset += 8 + chunkSize
            // A zero size only moves the offset by 8, but a negative one moves it backwards, so
            // the walk stops here for any non-fmt chunk.
            if (chunkSize <= 0 && chunkId != "fmt ") {
                // Avoid infinite loop with invalid chunk size
                Timber.w("Invalid chunk size found at offset $dataChunkOffset")
                break
            }
        }

        if (!dataChunkFound) {
            Timber.w("'data' chunk not found in WAV header")
        }

        // ByteBuffer.wrap shares the array, so this is the same array as header, now modified in
        // place.
        return buffer.array()
    }

    /**
     * Converts text input to a single WAV audio file using TextToSpeech.
     * Emits progress updates via the returned Flow.
     *
     * @param context Application context for TTS engine initialization and cache directory access.
     * @param text The text to convert.
     * @param outputFileNameBase Optional base name for the output file (without extension).
     * @return Flow emitting TtsWavProgress updates (InProgress, Success, Error).
     */
    override fun convertTextToWav(
        context: Context,
        text: String,
        outputFileNameBase: String?
    ): Flow<TtsWavProgress> = callbackFlow {

        // A blank name falls back to a random UUID name. Otherwise / \ : * ? " < > | become "_",
        // the result is cut to 100 characters, and then trimmed.
        val baseFileName = outputFileNameBase?.takeIf { it.isNotBlank() }?.let {
            // Sanitize filename
            Pattern.compile("[/\\\\:*?\"<>|]")
                .matcher(it)
                .replaceAll("_")
                .take(100) // Limit length
                .trim()
        } ?: "voca_audio_${UUID.randomUUID()}"

        val outputFile = File(context.cacheDir, "$baseFileName.wav")

        Timber.d("Starting WAV conversion for file: ${outputFile.absolutePath}")
        trySendBlocking(TtsWavProgress.InProgress(0.0f, "Initializing TTS engine"))

        if (text.isBlank()) {
            Timber.e("Input text is blank, cannot convert.")
            trySendBlocking(TtsWavProgress.Error("Text is empty or blank"))
            // callbackFlow fails if its block returns with the channel still open, so every early
            // return closes the channel first. The finally block also calls close() for returns
            // taken inside the try.
            close()
            return@callbackFlow
        }

        // Parse sentences for timing estimation later
        val initialSentences = SentenceParser.parse(text)
        Timber.i("Parsed ${initialSentences.size} sentences from input text (${text.length} chars).")

        val tempChunkFiles = mutableListOf<File>()
        var textToSpeech: TextToSpeech? = null
        var success = false

        // Use a Map to track active utterances by ID and their associated continuations
        val listenerMap = ConcurrentHashMap<String, Continuation<Boolean>>()

        try {
            val appContext = context.applicationContext

            // Initialize TTS Engine; resumes with the engine, or null on failure
            textToSpeech = suspendCancellableCoroutine<TextToSpeech?> { continuation ->
                var localTts: TextToSpeech? = null
                try {
                    Timber.i("TTS engine initialization starting.")
                    localTts = TextToSpeech(appContext) { status ->
                        if (continuation.context.isActive) {
                            if (status != TextToSpeech.SUCCESS) {
                                Timber.e("TTS engine initialization failed with status: $status.")
                                trySendBlocking(TtsWavProgress.Error("Failed to initialize TTS engine: $status"))
                                continuation.resume(null)
                                return@TextToSpeech
                            }

                            // localTts is assigned only once the constructor returns, hence the ?.
                            // calls inside this callback.
                            val engineName = localTts?.defaultEngine ?: "Unknown Engine"
                            Timber.i("TTS Engine Initialized Successfully: $engineName")

                            // Configure TTS engine
                            try {
                                // On LANG_MISSING_DATA or LANG_NOT_SUPPORTED the device default
                                // locale is set instead, and the result of that second call is not
                                // checked.
                                val langResult = localTts?.setLanguage(Locale.US)
                                if (langResult == TextToSpeech.LANG_MISSING_DATA || langResult == TextToSpeech.LANG_NOT_SUPPORTED) {
                                    Timber.w("TTS language US not available, falling back to device default.")
                                    localTts?.setLanguage(Locale.getDefault())
                                }
                                localTts?.setSpeechRate(1.0f) // Normal rate
                                localTts?.setPitch(1.0f)     // Normal pitch

                                val audioAttributes = AudioAttributes.Builder()
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                    .setUsage(AudioAttributes.USAGE_MEDIA)
                                    .build()
                                localTts?.setAudioAttributes(audioAttributes)

                                // Test engine with a quick ping
                                localTts?.speak(" ", TextToSpeech.QUEUE_FLUSH, null, "init_check")

                            } catch (e: Exception) {
                                Timber.w(e, "Error configuring TTS engine.")
                            }
                            // Resumes with the engine even if the configuration above threw;
                            // configuration errors are only logged.
                            continuation.resume(localTts)
                        } else {
                            Timber.d("TTS engine initialized after the request became inactive, shutting it down.")
                            localTts?.shutdown()
                        }
                    }
                } catch (e: Exception) {
                    Timber.e(e, "Exception during TTS engine initialization.")
                    if (continuation.context.isActive) {
                        trySendBlocking(TtsWavProgress.Error("Failed to create TTS engine: ${e.message}"))
                        continuation.resume(null)
                    }
                }

                // A Kotlin constructor never returns null, so localTts is null here only when
                // TextToSpeech(...) threw.
                if (localTts == null) {
                    if (continuation.isActive) {
                        Timber.e("TTS engine instance could not be created.")
                        trySendBlocking(TtsWavProgress.Error("Failed to create TTS engine instance."))
                        continuation.resume(null)
                    }
                }

                // Registered after the constructor call, so cancelling while the init callback is
                // pending shuts down the half-built engine.
                continuation.invokeOnCancellation {
                    Timber.w("TTS engine initialization cancelled, shutting down engine.")
                    localTts?.shutdown()
                }
            }

            // Also covers a flow cancelled during initialization. No Error is emitted in that
            // case, since nobody is collecting.
            if (textToSpeech == null || !isActive) {
                Timber.w("TTS engine failed to initialize.")
                if (isActive) {
                    trySendBlocking(TtsWavProgress.Error("TTS Engine initialization failed."))
                }
                close()
                return@callbackFlow
            }

            // Callbacks may arrive on engine threads, hence the ConcurrentHashMap. Utterances
            // never put in listenerMap, such as "init_check", only log a warning.
            val progressListener = object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {
                    if (utteranceId == null) {
                        return
                    }
                    val continuation = listenerMap[utteranceId]
                    if (continuation != null && continuation.context.isActive) {
                        Timber.d("Synthesis started for $utteranceId")
                        return
                    }
                    Timber.w("onStart received for unknown or inactive continuation: $utteranceId")
                }

                override fun onDone(utteranceId: String?) {
                    if (utteranceId == null) {
                        return
                    }
                    // remove() hands each utterance to exactly one callback. A later onDone or
                    // onError for the same ID finds nothing and only logs.
                    val continuation = listenerMap.remove(utteranceId)
                    if (continuation != null && continuation.context.isActive) {
                        Timber.d("Synthesis done for $utteranceId")
                        val chunkFile = tempChunkFiles.firstOrNull { it.name.contains(utteranceId, false) }
                        // A valid chunk must contain more than just the header
                        if (chunkFile != null && chunkFile.exists() && chunkFile.length() > wavHeaderSize + 256) {
                            continuation.resume(true)
                            return
                        }
                        Timber.e("Invalid output file for $utteranceId: $chunkFile, exists: ${chunkFile?.exists()}, size: ${chunkFile?.length()}")
                        trySendBlocking(
                            TtsWavProgress.Error("TTS synthesis chunk for $utteranceId failed (invalid output file)", null)
                        )
                        continuation.resume(false)
                        return
                    }
                    Timber.w("onDone received for unknown, already handled, or inactive continuation: $utteranceId")
                }

                @Deprecated("Deprecated in Java")
                override fun onError(utteranceId: String?) {
                    if (utteranceId == null) {
                        return
                    }
                    val continuation = listenerMap.remove(utteranceId)
                    if (continuation != null && continuation.context.isActive) {
                        Timber.e("Synthesis error for $utteranceId")
                        trySendBlocking(
                            TtsWavProgress.Error("TTS synthesis chunk for $utteranceId failed (deprecated error)", null)
                        )
                        continuation.resume(false)
                        return
                    }
                    Timber.w("onError (deprecated) received for unknown, already handled, or inactive continuation: $utteranceId")
                }

                override fun onError(utteranceId: String?, errorCode: Int) {
                    if (utteranceId == null) {
                        return
                    }
                    val continuation = listenerMap.remove(utteranceId)
                    if (continuation != null && continuation.context.isActive) {
                        Timber.e("Synthesis error for $utteranceId with code: $errorCode")
                        trySendBlocking(
                            TtsWavProgress.Error("TTS synthesis chunk for $utteranceId failed with code: $errorCode", null)
                        )
                        continuation.resume(false)
                        return
                    }
                    Timber.w("onError received for unknown, already handled, or inactive continuation: $utteranceId")
                }
            }
            textToSpeech!!.setOnUtteranceProgressListener(progressListener)
            Timber.d("Utterance progress listener set.")

            // Remove any stale output file
            if (outputFile.exists()) {
                // The output is rebuilt from chunks, so a file left by an earlier run with the
                // same name is removed first.
                outputFile.delete()
            }

            trySendBlocking(TtsWavProgress.InProgress(0.05f, "Setting up TTS engine"))

            // Configure TTS engine
            textToSpeech!!.setSpeechRate(1.0f)
            textToSpeech!!.setPitch(1.0f)

            // Split text into manageable chunks
            val maxChunkLength = 3900
            // Chunks are cut at sentence ends or whitespace where possible, each at most about
            // maxChunkLength characters.
            val textChunks = splitTextIntoChunks(text, maxChunkLength)

            Timber.d("Split input text into ${textChunks.size} chunks for TTS processing.")

            if (textChunks.isEmpty()) {
                trySendBlocking(TtsWavProgress.Error("Text splitting resulted in zero chunks."))
                close()
                return@callbackFlow
            }

            // Progress runs from 0.1 to 0.9 across chunks. For example, 4 chunks give 0.2 each:
            // 0.1, 0.3, 0.5, 0.7, 0.9.
            var progressBase = 0.1f // Start slightly past initialization

            val progressPerChunk = 0.8f / textChunks.size // 80% for Synthesis

            // Process each chunk
            textChunks.forEachIndexed { index, chunk ->
                val uniqueUtteranceId = "voca_wav_chunk_${System.currentTimeMillis()}_$index"
                val tempChunkFile = File(context.cacheDir, "temp_tts_chunk_${uniqueUtteranceId}.wav")

                // Add to temp files list for later deletion
                tempChunkFiles.add(tempChunkFile)

                // Ensure temporary file doesn't exist from failed attempt
                if (tempChunkFile.exists()) tempChunkFile.delete()

                // Update progress
                trySendBlocking(
                    TtsWavProgress.InProgress(progressBase, "Synthesizing chunk ${index + 1}/${textChunks.size} (${chunk.length} chars)")
                )
                Timber.d("Processing chunk ${index + 1}/${textChunks.size} into ${tempChunkFile.absolutePath}")

                // Synthesize chunk to file
                val chunkSuccess = suspendCancellableCoroutine<Boolean> { continuation ->
                    // Register listener before calling synthesizeToFile
                    listenerMap[uniqueUtteranceId] = continuation

                    val params = Bundle()
                    val request = SynthesisRequest(chunk, params)
                    val result = try {
                        if (!isActive) {
                            Timber.e("Conversion no longer active, cannot synthesize chunk ${index + 1}.")
                            throw IllegalStateException("TTS engine not available")
                        }
                        textToSpeech!!.synthesizeToFile(
                            chunk,
                            null,
                            tempChunkFile,
                            uniqueUtteranceId
                        )
                    } catch (e: Exception) {
                        Timber.e(e, "Exception calling synthesizeToFile for chunk ${index + 1}.")
                        listenerMap.remove(uniqueUtteranceId)
                        if (continuation.context.isActive) {
                            trySendBlocking(
                                TtsWavProgress.Error("TTS synthesizeToFile chunk ${index + 1} threw exception: ${e.message}", e)
                            )
                            continuation.resumeWithException(e)
                        } else {
                            Timber.w("Continuation for chunk ${index + 1} no longer active.")
                        }
                        -1
                    }

                    if (result != TextToSpeech.SUCCESS) {
                        Timber.e("TTS synthesizeToFile call failed for chunk ${index + 1} with result: $result")
                        listenerMap.remove(uniqueUtteranceId)
                        if (continuation.isActive) {
                            trySendBlocking(
                                TtsWavProgress.Error("TTS synthesizeToFile chunk ${index + 1} call failed: $result", null)
                            )
                            continuation.resume(false)
                        } else {
                            Timber.w("Continuation for chunk ${index + 1} no longer active.")
                        }
                    }

                    // On cancellation the ID is dropped from the map and the engine is stopped, so
                    // no further callback resumes this continuation.
                    continuation.invokeOnCancellation {
                        Timber.w("Synthesis of $uniqueUtteranceId cancelled, stopping TTS engine.")
                        listenerMap.remove(uniqueUtteranceId)
                        textToSpeech?.stop()
                    }
                }

                // Returning here still runs the finally block, which shuts the engine down and
                // closes the channel. On this path awaitClose is never reached.
                if (!chunkSuccess) {
                    Timber.e("Failed to synthesize chunk ${index + 1}. Aborting TTS process.")
                    close()
                    return@callbackFlow
                }

                progressBase += progressPerChunk
                trySendBlocking(TtsWavProgress.InProgress(progressBase, "Completed chunk ${index + 1}/${textChunks.size}"))
            }

            trySendBlocking(TtsWavProgress.InProgress(0.9f, "Concatenating audio chunks"))
            Timber.d("Concatenating ${tempChunkFiles.size} chunks to final WAV file.")

            try {
                concatenateWavFiles(tempChunkFiles, outputFile)
                success = true
                Timber.i("Successfully created WAV file from chunks: ${outputFile.absolutePath}")
                trySendBlocking(TtsWavProgress.InProgress(1.0f, "Finalizing"))

                // Estimate durations and create sentence timings
                val audioDurationMs = estimateWavDuration(outputFile)
                val sentenceTimingsList = estimateSentenceTimings(initialSentences, text.length, audioDurationMs)
                val timingMetadata = TimingMetadata(sentences = sentenceTimingsList)

                Timber.i("WAV conversion complete. Final file: ${outputFile.absolutePath}. Size: ${outputFile.length()} bytes.")

                trySendBlocking(TtsWavProgress.Success(outputFile, timingMetadata))
            } catch (e: IOException) {
                Timber.e(e, "Error during WAV chunk concatenation.")
                trySendBlocking(TtsWavProgress.Error("Failed to concatenate audio chunks: ${e.message}", e))
                success = false
                close()
                return@callbackFlow
            }
        } catch (e: CancellationException) {
            Timber.w(e, "WAV conversion cancelled.")
            trySendBlocking(TtsWavProgress.Error("Conversion cancelled", e))
            listenerMap.values.forEach { continuation ->
                if (continuation.context.isActive) {
                    continuation.resume(false)
                }
            }
            listenerMap.clear()
            throw e
        } catch (e: Exception) {
            Timber.e(e, "General error during WAV conversion.")
            trySendBlocking(TtsWavProgress.Error("General error during WAV conversion: ${e.message}", e))
            listenerMap.values.forEach { continuation ->
                if (continuation.context.isActive) {
                    continuation.resume(false)
                }
            }
            listenerMap.clear()
        } finally {
            Timber.d("Cleaning up TTS conversion resources.")
            // Ensure any pending listeners are resolved before stopping TTS
            listenerMap.values.forEach { continuation ->
                if (continuation.context.isActive) {
                    Timber.w("Resuming pending continuation with failure during cleanup.")
                    continuation.resume(false)
                }
            }
            listenerMap.clear()
            try {
                textToSpeech?.stop()
                textToSpeech?.shutdown()
                Timber.i("TTS engine shutdown initiated.")
            } catch (e: Exception) {
                Timber.e(e, "Exception during TTS engine shutdown.")
            }

            // Temporary chunk files are removed once the conversion ends, whether or not it succeeded
            if (success) {
                Timber.d("Deleting ${tempChunkFiles.size} temporary chunk files.")
            } else {
                Timber.w("Conversion not successful, deleting ${tempChunkFiles.size} temporary chunk files.")
            }
            tempChunkFiles.forEach { file ->
                try {
                    if (file.exists()) {
                        file.delete()
                    }
                } catch (e: Exception) {
                    Timber.e(e, "Failed to delete temporary chunk file ${file.absolutePath}")
                }
            }

            // Ensure output file is deleted if conversion failed
            if (!success && outputFile.exists()) {
                Timber.w("Deleting partial output file due to error: ${outputFile.absolutePath}")
                try {
                    outputFile.delete()
                } catch (e: Exception) {
                    Timber.e(e, "Failed to delete partial output file.")
                }
            }

            close() // Close the channel
        }

        // finally has already closed the channel, so this block runs right away. On success the
        // files were already deleted there, and the exists() check makes this a no-op for them.
        awaitClose {
            Timber.d("Flow closed.")
            if (success) {
                tempChunkFiles.forEach { file ->
                    if (file.exists()) {
                        file.delete()
                    }
                }
            }
        }
    }

    /**
     * Splits a long text into chunks smaller than the maximum allowed length,
     * attempting to break at natural boundaries (like sentence endings or newlines).
     *
     * @param text The text to split.
     * @param maxLength Maximum chunk size (characters).
     * @return List of text chunks.
     */
    internal fun splitTextIntoChunks(text: String, maxLength: Int): List<String> {
        // Text within the limit is returned as is, without the blank filter applied at the end.
        if (text.length <= maxLength) {
            return listOf(text)
        }

        val chunks = mutableListOf<String>()
        val sentenceEndChars = charArrayOf('.', '?', '!')
        var remainingText = text

        while (remainingText.isNotEmpty()) {
            // If remaining text fits, add it and break
            if (remainingText.length <= maxLength) {
                chunks.add(remainingText)
                break
            }

            // First try to break at sentence end (period, question mark, exclamation)
            val sentenceBreak = remainingText.lastIndexOfAny(sentenceEndChars, maxLength)
            var endIndex = if (sentenceBreak != -1) sentenceBreak + 1 else -1

            // Then try to break at paragraph
            if (endIndex == -1) {
                val paragraphBreak = remainingText.lastIndexOf("\n\n", maxLength)
                if (paragraphBreak != -1) {
                    endIndex = paragraphBreak + 2
                }
            }

            // Then try to break at a whitespace (space, tab, newline)
            if (endIndex == -1) {
                // Continuing that example, "How are you?" has no end mark at or before index 10,
                // so it breaks after the space at index 7: "How are " and then "you?".
                val wordBreak = remainingText.lastIndexOfAny(charArrayOf(' ', '\t', '\n', '\r'), maxLength)
                if (wordBreak != -1) {
                    endIndex = wordBreak + 1
                }
            }

            // If no natural break found, just break at max length
            if (endIndex == -1) {
                endIndex = maxLength
            }

            if (endIndex <= 0) {
                endIndex = remainingText.length.coerceAtMost(maxLength)
                Timber.w("Invalid chunk boundary, breaking at max length.")
            }

            chunks.add(remainingText.substring(0, endIndex))
            // Trim leading whitespace for the next chunk
            remainingText = remainingText.substring(endIndex).trimStart()
        }
        // Blank pieces, such as whitespace-only tails, are dropped. The result can be empty, which
        // the caller treats as an error.
        return chunks.filter { it.isNotBlank() }
    }

    /**
     * Estimates timing for each sentence based on their proportional length and total duration.
     *
     * @param sentences List of TextRange objects representing sentences.
     * @param totalTextLength Total length of all text in the audio.
     * @param totalDurationMs Total duration of the audio in milliseconds.
     * @return List of SentenceTiming objects with estimated start times and durations.
     */
    internal fun estimateSentenceTimings(
        sentences: List<TextRange>,
        totalTextLength: Int,
        totalDurationMs: Long
    ): List<SentenceTiming> {
        // A zero or negative duration or text length yields no timings rather than dividing by
        // zero.
        if (totalDurationMs <= 0 || totalTextLength <= 0) {
            return emptyList()
        }

        val timings = mutableListOf<SentenceTiming>()
        var currentTimeMs = 0L

        sentences.forEachIndexed { index, sentence ->
            val sentenceStartMs = (sentence.start.toDouble() / totalTextLength.toDouble() * totalDurationMs).roundToLong()
            val sentenceEndMs = (sentence.end.toDouble() / totalTextLength.toDouble() * totalDurationMs).roundToLong()

            // Ensure sentences don't overlap and maintain ordering
            val adjustedStartMs = maxOf(sentenceStartMs, currentTimeMs)
            val adjustedDuration = maxOf(0L, sentenceEndMs - adjustedStartMs)

            timings.add(
                SentenceTiming(
                    index = index, // 0-based index for sentences
                    startMs = adjustedStartMs,
                    durationMs = adjustedDuration,
                    text = sentence.text
                )
            )
            currentTimeMs = adjustedStartMs + adjustedDuration
        }

        Timber.d("Estimated timings for ${timings.size} sentences.")
        return timings
    }

    /**
     * Estimates the duration of the generated WAV file.
     *
     * @param wavFile The WAV file.
     * @return Estimated duration in milliseconds. Returns 0 if the file is missing or empty.
     */
    internal fun estimateWavDuration(wavFile: File): Long {
        if (!wavFile.exists() || wavFile.length() == 0L) return 0L

        // Duration = (File Size / Bytes Per Frame) / Sample Rate * 1000 milliseconds
        return (wavFile.length() / bytesPerFrame * 1000.0 / sampleRate).roundToLong()
    }
}
