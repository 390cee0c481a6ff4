/*
 * Builds the voice dropdown: first a Default voice entry, then one entry per voice in list order.
 * Every click clears the shared expanded flag first and then passes the choice to onSelect.
 */
package com.belbelio.app.tts.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.belbelio.app.playback.TtsVoicePreference

internal class VoiceSelectorMenuItems(
    private val onSelect: (TtsVoicePreference?) -> Unit,
    private val voices: List<TtsVoicePreference>,
    private val expanded: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: ColumnScope,
    ) {
        DropdownMenuItem(
            text = { Text("Default voice") },
            onClick = {
                expanded.value = false
                onSelect(null)
            },
        )
        voices.forEach { voice ->
            val network = if (voice.mayRequireNetwork) " · may require network" else ""
            DropdownMenuItem(
                text = { VoiceLabel(voice, network)() },
                onClick = {
                    expanded.value = false
                    onSelect(voice)
                },
            )
        }
    }
}
