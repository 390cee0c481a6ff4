package com.belbelio.app.tts.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The play / pause glyph: a pause icon while playing, otherwise a play icon. The
 * description tells "Resume" (paused) apart from "Play".
 */
internal class PlayPauseButtonContent(
    private val isPlaying: Boolean,
    private val isPaused: Boolean,
    private val buttonSize: Float,
) {
    @Composable
    operator fun invoke() {
        // isPlaying wins over isPaused, so both true shows Pause. Size is 0.83 of the button, e.g.
        // 48 → 39.84 dp.
        Icon(
            imageVector = if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
            contentDescription = if (isPlaying) "Pause" else if (isPaused) "Resume" else "Play",
            modifier = Modifier.size((buttonSize * 0.83f).dp),
        )
    }
}
