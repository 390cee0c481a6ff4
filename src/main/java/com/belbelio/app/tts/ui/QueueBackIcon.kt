/*
 * Draws a back arrow labelled "Back" as a composable singleton.
 */
package com.belbelio.app.tts.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack

/** Icon with the "Back" content description. */
internal object QueueBackIcon : @Composable () -> Unit {
    /**
     * AutoMirrored flips the arrow in right-to-left layouts, and screen readers announce "Back".
     */
    @Composable
    override fun invoke() { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
}
