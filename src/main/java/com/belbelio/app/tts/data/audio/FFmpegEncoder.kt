package com.belbelio.app.tts.data.audio

import com.belbelio.app.tts.domain.audio.EncodingProgress
import com.belbelio.app.tts.domain.audio.ILameEncoder

import java.io.File

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * MP3 encoding is NOT available in this build.
 *
 * [encodeWavToMp3] emits a single [EncodingProgress.Error] explaining that MP3 export is
 * unavailable, instead of encoding anything.
 */
class FFmpegEncoder : ILameEncoder {

    /**
     * Both arguments are ignored. No file is read or deleted, and the only emission is an Error.
     */
    override fun encodeWavToMp3(wavFile: File, deleteWavOnSuccess: Boolean): Flow<EncodingProgress> =
        flow { emit(EncodingProgress.Error("MP3 export is unavailable in this build (FFmpeg excluded to keep the app small).")) }
}
