package com.belbelio.app.tts.domain.audio

import java.io.File
import kotlinx.coroutines.flow.Flow

/**
 * deleteWavOnSuccess defaults to true, so callers that still need the WAV must pass false.
 */
interface ILameEncoder {
    /**
     * Encode a WAV file to MP3 using LAME, optionally deleting the WAV on success.
     *
     * @param wavFile The WAV file to encode.
     * @param deleteWavOnSuccess True to delete [wavFile] upon successful MP3 creation.
     * @return [Flow] of [EncodingProgress] ending in the resulting MP3 [File] or an error.
     */
    fun encodeWavToMp3(
        wavFile: File,
        deleteWavOnSuccess: Boolean = true
    ): Flow<EncodingProgress>
}
