/*
 * Shows one theme-tinted 44 dp icon with 16 dp padding that reflects whether playback is running.
 */
package com.belbelio.app.tts.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class TransportGestureFlashContent(
    private val isPlaying: Boolean,
) {
    @Composable
    operator fun invoke() {
        val icon = if (isPlaying) U5.d_2.G() else K6.g_2.t()
        // The description follows the same flag as the icon, so screen readers hear Playing or
        // Paused to match what is shown.
        val contentDescription = if (isPlaying) "Playing" else "Paused"
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            modifier = Modifier.padding(16.dp).size(44.dp),
            tint = MaterialTheme.colorScheme.q,
        )
    }
}
