/*
 * Wraps bottom-bar menu content in a column that clears the navigation bar, may cap its height and
 * scrolls vertically. Items are aligned to the top and the start, and the given content runs in
 * that ColumnScope.
 */
package com.belbelio.app.tts.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class BottomBarMenuContent(
    private val maxHeight: Float,
    private val content: @Composable (ColumnScope.() -> Unit),
) : @Composable (() -> Unit) {
    @Composable
    override operator fun invoke() {
        // The modifier order matters here. The height cap comes before verticalScroll, so it
        // limits the visible area and taller content scrolls. For example, a maxHeight of 300f
        // caps the area inside the navigation-bar padding at 300dp. The 4dp padding comes last, so
        // it scrolls along with the content.
        Column(
            modifier = Modifier
                .navigationBarsPadding()
                // NaN means no max height was given, so the height is only capped otherwise.
                .then(if (!(maxHeight.isNaN())) Modifier.heightIn(max = maxHeight.dp) else Modifier)
                .verticalScroll(rememberScrollState())
                .padding(vertical = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) { content() }
    }
}
