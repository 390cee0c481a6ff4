/*
 * Draws the fast-rewind glyph for the previous-sentence button at 56% of the given button size in
 * dp, the same scale as the next-sentence glyph; a buttonSize of 50 gives a 28 dp icon.
 */
package com.belbelio.app.tts.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class PreviousSentenceButtonContent(private val buttonSize: Float) {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = Icons.Filled.FastRewind,
            contentDescription = "Previous sentence",
            modifier = Modifier.size((buttonSize * 0.56f).dp),
        )
    }
}
