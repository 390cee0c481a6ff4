/*
 * Keeps the latest queue, text-to-speech, audio and voice states in four process-wide StateFlows;
 * collectors receive the current value at once, and only code in the same module can publish a new
 * one.
 */
package com.belbelio.app.playback

import com.belbelio.app.tts.domain.model.PlaybackState
import com.belbelio.app.tts.domain.model.SystemTtsVoiceState
import com.belbelio.app.tts.domain.model.TTSState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

object PlaybackStateBus {
    private val mutableQueue = MutableStateFlow(PlaybackQueueState())
    private val mutableTts = MutableStateFlow(TTSState())
    private val mutableAudio = MutableStateFlow(PlaybackState.IDLE)
    private val mutableVoices = MutableStateFlow(SystemTtsVoiceState())
    val queue = mutableQueue.asStateFlow()
    val tts = mutableTts.asStateFlow()
    val audio = mutableAudio.asStateFlow()
    val voices = mutableVoices.asStateFlow()
    /**
     * Each publish call replaces the whole state. A StateFlow drops a value equal to the current
     * one, so republishing an unchanged state wakes no collectors.
     */
    internal fun publishQueue(value: PlaybackQueueState) { mutableQueue.value = value }
    internal fun publishTts(value: TTSState) { mutableTts.value = value }
    internal fun publishAudio(value: PlaybackState) { mutableAudio.value = value }
    internal fun publishVoices(value: SystemTtsVoiceState) { mutableVoices.value = value }
}
