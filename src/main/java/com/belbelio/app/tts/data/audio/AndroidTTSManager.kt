/*
 * Implements TTSManager by forwarding speak, stop, pause and resume to the injected
 * ITTSRepository; every command first calls o7.a_2.a.q, so that call always comes before the
 * repository sees the command.
 */
package com.belbelio.app.tts.data.audio

import com.belbelio.app.tts.domain.audio.TTSManager
import com.belbelio.app.tts.domain.repository.ITTSRepository

/**
 * Android TTS Manager Implementation
 * Manages Text-to-Speech playback using Android's TTS engine
 */
class AndroidTTSManager(
    private val ttsRepository: com.belbelio.app.tts.domain.repository.ITTSRepository
) : TTSManager {

    override fun speakText(text: String, globalStartIndex: Int) {
        o7.a_2.a.q(text.length, globalStartIndex)
        try {
            ttsRepository.speakText(text, globalStartIndex)
        } catch (e: Exception) {
            // When the repository throws, o7.a_2.a.u runs and the same exception is rethrown, so
            // the caller still sees the failure.
            o7.a_2.a.u()
            throw e
        }
    }

    override fun stopSpeech() {
        o7.a_2.a.q()
        ttsRepository.stop()
    }

    override fun pauseSpeech() {
        o7.a_2.a.q()
        ttsRepository.pauseSpeech()
    }

    override fun resumeSpeech() {
        o7.a_2.a.q()
        ttsRepository.resumeSpeech()
    }
}
