/*
 * Reads a sentence-timing JSON file through the content resolver, decodes it into TimingMetadata
 * and returns only its sentence list. Every failure path returns an empty list rather than
 * throwing, so an unreachable, blank or malformed file looks the same to callers as a file with
 * zero sentences. The decoder configuration is built once and shared by all calls.
 */
package com.belbelio.app.tts.domain.usecase

import android.content.Context
import android.net.Uri
import com.belbelio.app.tts.domain.model.SentenceTiming
import com.belbelio.app.tts.domain.model.TimingMetadata
import d2.e_2
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import java.io.InputStreamReader

/**
 * Loads and parses a sentence-timing companion JSON file from a [Uri].
 */
object SentenceTimingLoader {
    /**
     * ignoreUnknownKeys lets files with extra fields still decode; isLenient accepts relaxed JSON
     * syntax.
     */
    private val json =
        Json {
            ignoreUnknownKeys = true
            isLenient = true
        }

    /**
     * Reads [metadataUri] from [context] and returns the parsed [SentenceTiming] list.
     * Returns an empty list if the URI is unreachable, blank, or does not contain valid timing JSON.
     */
    fun load(
        context: Context,
        metadataUri: Uri,
    ): List<SentenceTiming> {
        metadataUri.toString()
        e_2.q()
        return try {
            context.contentResolver
                .openInputStream(metadataUri)
                ?.use { stream ->
                    InputStreamReader(stream).use { reader ->
                        val rawText = reader.readText()
                        // Whitespace-only content counts as blank and skips decoding.
                        if (rawText.isBlank()) {
                            metadataUri.toString()
                            e_2.E()
                            emptyList<SentenceTiming>()
                        } else {
                            try {
                                // Malformed JSON or a missing required field raises
                                // SerializationException, handled just below.
                                val metadata = json.decodeFromString<TimingMetadata>(rawText)
                                metadata.version
                                metadata.sentences.size
                                e_2.q()
                                metadata.sentences
                            } catch (e: SerializationException) {
                                e_2.t(rawText.length, e.javaClass.simpleName)
                                emptyList<SentenceTiming>()
                            } catch (e: Exception) {
                                metadataUri.toString()
                                e_2.u()
                                emptyList<SentenceTiming>()
                            }
                        }
                    }
                } ?: run {
                // This branch runs when openInputStream returns null instead of throwing.
                metadataUri.toString()
                e_2.t()
                emptyList()
            }
        } catch (e: Exception) {
            metadataUri.toString()
            e_2.u()
            emptyList()
        }
    }
}
