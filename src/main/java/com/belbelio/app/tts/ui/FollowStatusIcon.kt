package com.belbelio.app.tts.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.GpsFixed
import androidx.compose.material.icons.outlined.GpsNotFixed
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Follow-the-spoken-text status glyph: a GPS-fixed glyph while following, a not-fixed
 * glyph once the reader is detached from the spoken text.
 */
internal class FollowStatusIcon(private val readerFollowDetached: Boolean) {
    @Composable
    operator fun invoke() {
        // The description names what a tap does, so it has to stay in step with the click handling
        // around this icon. No size is set, so the default icon size applies.
        Icon(
            imageVector = if (readerFollowDetached) {
                Icons.Outlined.GpsNotFixed
            } else {
                Icons.Outlined.GpsFixed
            },
            contentDescription = if (readerFollowDetached) {
                "Not following the spoken text. Tap to jump to it and follow again."
            } else {
                "Following the spoken text. Tap to re-centre it."
            },
            modifier = Modifier,
        )
    }
}
