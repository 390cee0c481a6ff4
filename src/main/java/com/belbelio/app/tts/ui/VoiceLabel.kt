/*
 * Renders one voice as its locale tag and voice name, joined by a middle dot, with the network
 * suffix appended unchanged.
 */
package com.belbelio.app.tts.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.belbelio.app.playback.TtsVoicePreference

internal class VoiceLabel(
    private val voice: TtsVoicePreference,
    private val network: String,
) {
    @Composable
    operator fun invoke() {
        Text("${voice.localeTag} · ${voice.voiceName}$network")
    }
}
