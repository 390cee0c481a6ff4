/*
 * Renders the confirm button for the PDF page jump. The caller passes in an already validated page
 * or null. Null disables the button, and a click with null closes the entry without jumping.
 */
package com.belbelio.app.tts.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class PdfJumpConfirmButton(
  private val validPage: Int?,
  private val onJumpToPdfPage: (Int) -> Unit,
  private val pdfJumpOpen: MutableState<Boolean>,
) {
  @Composable
  fun invoke() {
    val confirmEnabled = validPage != null
    // The remember is keyed on validPage, so a new page number rebuilds the handler and a click
    // uses the current page.
    val onClick = remember(validPage, onJumpToPdfPage) { { onPdfJumpConfirm(validPage, onJumpToPdfPage, pdfJumpOpen) } }
    TextButton(onClick, enabled = confirmEnabled) {
      Text("Go")
    }
  }

  companion object {
    private fun onPdfJumpConfirm(
      validPage: Int?,
      onJumpToPdfPage: (Int) -> Unit,
      pdfJumpOpen: MutableState<Boolean>,
    ) {
      if (validPage != null) {
        onJumpToPdfPage(validPage)
      }
      pdfJumpOpen?.value = false
    }
  }
}
