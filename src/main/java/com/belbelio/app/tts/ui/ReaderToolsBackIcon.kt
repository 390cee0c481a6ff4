package com.belbelio.app.tts.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack

/** Icon with the "Back" content description. */
internal object ReaderToolsBackIcon : @Composable () -> Unit {
    /**
     * This has the same icon and description as QueueBackIcon, but the two objects are
     * separate instances.
     */
    @Composable
    override fun invoke() { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
}
