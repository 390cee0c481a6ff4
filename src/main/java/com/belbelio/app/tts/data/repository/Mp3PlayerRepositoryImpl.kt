/*
 * Adapts the shared media controller to the audio-file player interface and resumes a file from
 * where it last stopped. Playback state is the controller's audio flow, and the position flow is
 * derived from it. play reads the last saved URI and position from user preferences before
 * starting, while the transport calls delegate straight to the controller.
 */
package com.belbelio.app.tts.data.repository

import android.annotation.SuppressLint
import android.net.Uri
import com.belbelio.app.playback.VocaMediaController
import com.belbelio.app.tts.data.prefs.UserPreferences
import com.belbelio.app.tts.domain.model.PlaybackState
import com.belbelio.app.tts.domain.repository.IMp3PlayerRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

@SuppressLint("UnsafeOptInUsageError")
class Mp3PlayerRepositoryImpl(
  externalScope: CoroutineScope,
  private val userPreferences: UserPreferences,
  private val mediaController: VocaMediaController,
) : IMp3PlayerRepository {

  override val playbackState: StateFlow<PlaybackState> = mediaController.audio

  /**
   * Shared eagerly in the caller's scope, so the value is 0L until the first state arrives and
   * stays current even with no collectors.
   */
  override val playbackPositionMs: StateFlow<Long> =
    playbackState
      .map { it.currentPositionMs }
      .stateIn(externalScope, SharingStarted.Eagerly, 0L)

  override suspend fun play(uri: Uri) {
    val (savedUri, savedPosition) = userPreferences.getLastPlaybackPosition()
    // A saved position applies only when the stored URI string equals this one; otherwise playback
    // starts at 0L.
    val startPosition = if (savedUri == uri.toString()) savedPosition else 0L
    mediaController.playAudio(uri, startPosition)
  }

  override fun pause() = mediaController.pause()
  override fun resume() = mediaController.play()
  override fun stop() = mediaController.stop()
  override fun seekTo(positionMs: Long) = mediaController.seekTo(positionMs)
  override fun release() { /* nothing to release */ }

  override fun hasSavedPosition(uri: Uri): Boolean {
    val (savedUri, savedPosition) = userPreferences.getLastPlaybackPosition()
    // A saved position of 0 counts as none, so this is true only for the same URI and a position
    // above 0.
    return savedUri == uri.toString() && savedPosition > 0
  }

  override fun clearSavedPosition() = userPreferences.clearLastPlaybackPosition()
}
