/*
 * Renders the fixed custom-duration label as one reusable composable content lambda.
 */
package com.belbelio.app.tts.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Text content showing "Custom duration…". */
internal object CustomDurationLabel : @Composable () -> Unit {
    /**
     * One shared instance, so every slot receives the same reference.
     */
    @Composable
    override fun invoke() { Text("Custom duration\u2026") }
}
