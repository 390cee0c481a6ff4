/*
 * Reports text-to-WAV conversion as staged progress updates, a success, or an error message with
 * an optional cause.
 */
package com.belbelio.app.tts.domain.audio

import com.belbelio.app.tts.domain.model.TimingMetadata
import java.io.File

sealed class TtsWavProgress {
    data class InProgress(
        val progress: Float,
        val stage: String
    ) : TtsWavProgress()

    /**
     * Success pairs the WAV file with its timing metadata.
     */
    data class Success(
        val wavFile: File,
        val timingMetadata: TimingMetadata
    ) : TtsWavProgress()

    data class Error(
        val message: String,
        val cause: Throwable? = null
    ) : TtsWavProgress()
}
