package com.belbelio.app.tts.domain.audio

/**
 * The resume contract covers only a paused state. Passing no globalStartIndex speaks from
 * character 0.
 */
interface TTSManager {
    /**
     * Starts converting the given text to speech.
     *
     * @param text The text content to be spoken.
     * @param globalStartIndex The character index in the *full display text*.
     * The TTS output will be filtered
     * to only speak content from this index onwards.
     * Defaults to 0 if not provided or if no specific selection.
     */
    fun speakText(text: String, globalStartIndex: Int = 0)

    /**
     * Pauses the ongoing TTS playback.
     * Playback can be resumed using [resumeSpeech].
     */
    fun pauseSpeech()

    /**
     * Resumes TTS playback if it was previously paused.
     */
    fun resumeSpeech()

    /**
     * Stops the TTS playback.
     */
    fun stopSpeech()
}
