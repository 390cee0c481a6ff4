/*
 * Renders a minute count as a text label, e.g. 15 shows "15 minutes".
 */
package com.belbelio.app.tts.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class TimerMinutesLabel(
    private val minutes: Long,
) {
    @Composable
    operator fun invoke() {
        Text("$minutes minutes")
    }
}
