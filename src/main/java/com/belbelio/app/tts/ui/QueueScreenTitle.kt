/*
 * Supplies the fixed "Playback queue" heading as a composable singleton.
 */
package com.belbelio.app.tts.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Text content showing "Playback queue". */
internal object QueueScreenTitle : @Composable () -> Unit {
    /**
     * Takes no parameters, so it fits plain content slots.
     */
    @Composable
    override fun invoke() { Text("Playback queue") }
}
