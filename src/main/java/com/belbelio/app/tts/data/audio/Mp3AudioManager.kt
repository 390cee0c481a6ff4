/*
 * Implements AudioManager by handing every call, unchanged, to one of seven injected use cases.
 * Generation and saving return the use case's progress Flow as is, and playMp3 is the only
 * suspending operation.
 */
package com.belbelio.app.tts.data.audio

import android.content.Context
import android.net.Uri

import com.belbelio.app.tts.domain.audio.AudioManager
import com.belbelio.app.tts.domain.usecase.GenerateMp3UseCase
import com.belbelio.app.tts.domain.usecase.PauseMp3UseCase
import com.belbelio.app.tts.domain.usecase.PlayMp3UseCase
import com.belbelio.app.tts.domain.usecase.ResumeMp3UseCase
import com.belbelio.app.tts.domain.usecase.SaveMp3UseCase
import com.belbelio.app.tts.domain.usecase.SeekMp3UseCase
import com.belbelio.app.tts.domain.usecase.StopMp3UseCase

import com.belbelio.app.tts.domain.model.FileSaveProgress
import com.belbelio.app.tts.domain.model.Mp3GenerationProgress
import kotlinx.coroutines.flow.Flow

/**
 * Android MP3 audio manager implementation
 * All methods are thin wrappers around their UseCases - zero extra logic
 */
class Mp3AudioManager(
    private val generateMp3UseCase: GenerateMp3UseCase,
    private val saveMp3UseCase: SaveMp3UseCase,
    private val playMp3UseCase: PlayMp3UseCase,
    private val pauseMp3UseCase: PauseMp3UseCase,
    private val stopMp3UseCase: StopMp3UseCase,
    private val seekMp3UseCase: SeekMp3UseCase,
    private val resumeMp3UseCase: ResumeMp3UseCase
) : AudioManager {

    /**
     * Returns the use case's Flow unchanged; this class adds no mapping, buffering or error
     * handling.
     */
    override fun generateMp3(context: Context): Flow<Mp3GenerationProgress> =
        generateMp3UseCase(context)

    /**
     * A null jsonUri is passed through as is, so SaveMp3UseCase decides what a missing JSON target
     * means.
     */
    override fun saveMp3(context: Context, mp3Uri: Uri, jsonUri: Uri?): Flow<FileSaveProgress> =
        saveMp3UseCase(context, mp3Uri, jsonUri)

    override suspend fun playMp3(uri: Uri) = playMp3UseCase(uri)

    override fun pauseMp3() = pauseMp3UseCase()

    override fun resumeMp3() = resumeMp3UseCase()

    override fun stopMp3() = stopMp3UseCase()

    /**
     * positionMs is forwarded unchecked; no clamping to the track length happens here.
     */
    override fun seekTo(positionMs: Long) = seekMp3UseCase(positionMs)

    /**
     * Both saved-position calls go to the same playMp3UseCase instance that handles playMp3, not
     * to a separate use case.
     */
    override fun hasSavedPosition(uri: Uri): Boolean = playMp3UseCase.hasSavedPosition(uri)

    override fun clearSavedPosition() = playMp3UseCase.clearSavedPosition()

}
