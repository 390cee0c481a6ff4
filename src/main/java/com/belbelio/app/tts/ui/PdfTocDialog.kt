/*
 * Draws the close button for the PDF table of contents as a composable function object. Clicking
 * it sets the shared pdfTocOpen flag to false, which hides the contents wherever that flag is
 * read.
 */
package com.belbelio.app.tts.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class PdfTocDialog(
    private val pdfTocOpen: MutableState<Boolean>,
) : @Composable (() -> Unit) {
    @Composable
    override operator fun invoke() {
        TextButton(onClick = remember { { closePdfToc(pdfTocOpen) } }) {
            Text("Close")
        }
    }

    companion object {
        private fun closePdfToc(pdfTocOpen: MutableState<Boolean>) {
            pdfTocOpen.value = false
        }
    }
}
