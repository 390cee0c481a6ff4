package com.belbelio.app.tts.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/**
 * A speed option label in the playback-speed menu; the current speed is shown bold and in
 * the primary colour.
 */
internal class SpeedLabel(private val speed: Float, private val current: Boolean) {
    @Composable
    operator fun invoke() {
        // Color.Unspecified and a null weight keep the inherited text colour and weight for
        // non-current options.
        Text(
            text = "${formatSpeed(speed)}x",
            color = if (current) MaterialTheme.colorScheme.primary else Color.Unspecified,
            fontWeight = if (current) FontWeight.Bold else null,
        )
    }
}
