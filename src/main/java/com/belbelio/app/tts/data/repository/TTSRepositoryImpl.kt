/*
 * Adapts the shared media controller to the text-to-speech interface. Speech state is read from
 * the process-wide PlaybackStateBus tts flow rather than tracked here, and speakText hands the
 * text and start index straight to the controller.
 */
package com.belbelio.app.tts.data.repository

import android.annotation.SuppressLint
import android.content.Context
import com.belbelio.app.playback.PlaybackStateBus
import com.belbelio.app.playback.VocaMediaController
import com.belbelio.app.tts.domain.model.TTSSettings
import com.belbelio.app.tts.domain.repository.ITTSRepository

@SuppressLint("UnsafeOptInUsageError")
class TTSRepositoryImpl(
  private val mediaController: VocaMediaController,
) : ITTSRepository {

  override val ttsStateFlow = PlaybackStateBus.tts

  /**
   * Held in memory only, so it returns to defaults on each new instance and stays at defaults
   * until applySettings is called.
   */
  private var settings: TTSSettings = TTSSettings()

  override val currentSettings: TTSSettings
    get() = settings

  override fun applySettings(settings: TTSSettings) {
    // The whole settings object is kept so that currentSettings returns it unchanged.
    this.settings = settings
    // Only the speech rate is forwarded to the player.
    mediaController.setSpeed(settings.rate)
  }

  override fun speakText(
    text: String,
    globalStartIndex: Int,
  ) {
    mediaController.playTts(text, globalStartIndex)
  }

  override fun pauseSpeech() = mediaController.pause()
  override fun resumeSpeech() = mediaController.play()
  override fun stop() = mediaController.stop()

  override fun shutdown() {
    // Nothing to release here.
  }

  /** No engine is initialised here; always reports success. */
  override fun initializeTTS(
    context: Context,
    forceReinit: Boolean,
  ): Boolean = true
}
