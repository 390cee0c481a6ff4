/*
 * Supplies the fixed "Delete" label as composable row content.
 */
package com.belbelio.app.tts.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Content of the "Delete" text button. */
internal object PronunciationRuleDeleteLabel : @Composable (RowScope) -> Unit {
    /**
     * The RowScope argument goes unused; it only lets this object fill RowScope content slots.
     */
    @Composable
    override fun invoke(rowScope: RowScope) { Text("Delete") }
}
