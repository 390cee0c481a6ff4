/*
 * Row content that shows a Markdown contents entry's title as text stretched to the full width
 * available in the row.
 */
package com.belbelio.app.tts.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class MarkdownTocEntryTitle(private val entry: MarkdownTocEntry) :
    @Composable (RowScope.() -> Unit) {
    @Composable
    override operator fun invoke(scope: RowScope) {
        Text(entry.title, modifier = Modifier.fillMaxWidth())
    }
}
