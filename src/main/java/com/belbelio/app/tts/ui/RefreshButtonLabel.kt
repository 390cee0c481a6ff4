/*
 * Supplies the fixed "Refresh" label as composable row content.
 */
package com.belbelio.app.tts.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Content of the "Refresh" text button. */
internal object RefreshButtonLabel : @Composable (RowScope) -> Unit {
    /**
     * The RowScope argument goes unused; it only lets this object fill RowScope content slots.
     */
    @Composable
    override fun invoke(rowScope: RowScope) { Text("Refresh") }
}
