/*
 * Supplies the fixed "Cancel" label as composable row content.
 */
package com.belbelio.app.tts.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Content of the "Cancel" outlined button. */
internal object FeedRefreshCancelLabel : @Composable (RowScope) -> Unit {
    /**
     * The RowScope argument goes unused; it only lets this object fill RowScope content slots.
     */
    @Composable
    override fun invoke(rowScope: RowScope) { Text("Cancel") }
}
