package com.belbelio.app.tts.domain.audio

import android.content.Context
import kotlinx.coroutines.flow.Flow

/**
 * Success pairs the WAV with TimingMetadata. Unlike TTSManager.speakText, there is no start index,
 * so the whole text is converted.
 */
interface ITextToWavConverter {

    /**
     * Converts the given text to a WAV audio file.
     *
     * @param context Android context.
     * @param text The text to be converted.
     * @param outputFileNameBase A base name for the WAV file (e.g., "my_chapter").
     * @return [Flow] containing the result [TtsWavProgress].
     * The progress can be "InProgress", "Success" (with the WAV file),
     * or "Error".
     */
    fun convertTextToWav(
        context: Context,
        text: String,
        outputFileNameBase: String?
    ): Flow<TtsWavProgress>
}
