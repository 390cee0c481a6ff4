/*
 * Draws the close button for the Markdown table of contents as a composable function object.
 * Clicking it sets the shared open flag to false, and callers read that flag to hide the contents.
 */
package com.belbelio.app.tts.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class MarkdownTocDialog(private val markdownTocOpen: MutableState<Boolean>) :
    @Composable (() -> Unit) {
    @Composable
    override operator fun invoke() {
        TextButton(onClick = remember { { closeMarkdownToc(markdownTocOpen) } }) {
            Text("Close")
        }
    }

    companion object {
        private fun closeMarkdownToc(markdownTocOpen: MutableState<Boolean>) {
            markdownTocOpen.value = false
        }
    }
}
