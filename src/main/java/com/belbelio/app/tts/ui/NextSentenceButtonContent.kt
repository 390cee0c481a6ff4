/*
 * Draws the fast-forward glyph for the next-sentence button at 56% of the given button size in dp;
 * a buttonSize of 48 gives a 26.88 dp icon.
 */
package com.belbelio.app.tts.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class NextSentenceButtonContent(private val buttonSize: Float) {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = Icons.Filled.FastForward,
            contentDescription = "Next sentence",
            modifier = Modifier.size((buttonSize * 0.56f).dp),
        )
    }
}
